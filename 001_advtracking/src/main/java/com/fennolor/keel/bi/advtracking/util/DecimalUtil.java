/*
 * Rounds numbers for display and arithmetic, returning 0 for null or blank input instead of
 * throwing.
 */
package com.fennolor.keel.bi.advtracking.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

import org.springframework.util.StringUtils;

public class DecimalUtil {
        public static final DecimalFormat ONE_FLOAT_FORMAT = new DecimalFormat("0.0");
        /**
         * DecimalFormat rounds HALF_EVEN by default, so 0.125 formats as "0.12" and not "0.13".
         */
        public static final DecimalFormat TWO_FLOAT_FORMAT = new DecimalFormat("0.00");

        public static final Integer DECIMAL_BIT_ZERO = 0;
        /**
         * format 保留两位小数
         */
        public static Double doubleKeepTwoNumber(Double value) {
            if (value == null) return 0D;
            // Rounds by going through text: the value is formatted to two decimals and parsed
            // back. For example, 3.14159 becomes "3.14" and then 3.14.
            BigDecimal bigDecimal = new BigDecimal(TWO_FLOAT_FORMAT.format(value));
            return bigDecimal.doubleValue();
        }

        /**
         * format 保留一位小数
         */
        public static Float floatKeepOneNumber(Double value) {
            if (value == null) return 0F;
            BigDecimal bigDecimal = new BigDecimal(ONE_FLOAT_FORMAT.format(value));
            return bigDecimal.floatValue();
        }

        /**
         * 按指定位数向下舍去后取整
         */
        public static Integer getDecimalRoundDown(String num, Integer decimal) {
            if (!StringUtils.hasText(num)) return 0;
            BigDecimal zeroDecimal = new BigDecimal(num);
            // A negative scale truncates to tens or hundreds. With -2, "411" gives 400 and "23"
            // gives 0. Non-numeric text throws NumberFormatException.
            return zeroDecimal.setScale(decimal, RoundingMode.DOWN).intValue();
        }


        /**
         * 整数乘小数
         */
        public static Integer getIntMultiplication(Integer integer, Double decimal){
            if(integer==null || decimal==null) return 0;
            BigDecimal decimal1 = new BigDecimal(decimal);
            // new BigDecimal(double) keeps the exact binary value of the double, and the product
            // is then rounded HALF_UP to a whole number. For example, 1280 × 1.0 gives 1280.
            return decimal1.multiply(new BigDecimal(integer)).setScale(DECIMAL_BIT_ZERO, RoundingMode.HALF_UP).intValue();
        }
        public static void main(String[] args) {

            int a = 1280;
            double b = 1.0D;
            System.out.println(getIntMultiplication(a, b));
            System.out.println(getDecimalRoundDown("23",-2));
            System.out.println(getDecimalRoundDown("411",-2));
        }

}
