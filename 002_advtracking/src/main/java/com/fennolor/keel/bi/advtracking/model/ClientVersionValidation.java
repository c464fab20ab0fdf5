package com.fennolor.keel.bi.advtracking.model;

import com.fennolor.keel.bi.advtracking.constant.enumeration.ExprEnum;
import lombok.Data;

/**
 * 客户端版本校验规则：field 为版本正则的分组名，按 expr 与 value 比较
 */
@Data
public class ClientVersionValidation {
    private String field;
    private ExprEnum expr;
    /**
     * Kept as text, and the comparison rule comes from expr.
     */
    private String value;
}
