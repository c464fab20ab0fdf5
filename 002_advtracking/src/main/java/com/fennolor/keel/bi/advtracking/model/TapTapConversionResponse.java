/*
 * Holds the code, message, request id and data of a conversion response in public fields.
 */
package com.fennolor.keel.bi.advtracking.model;

import lombok.Data;

@Data
public class TapTapConversionResponse {
    public Integer Code;
    public String Message;
    public String RequestId;
    public String Data;
}
