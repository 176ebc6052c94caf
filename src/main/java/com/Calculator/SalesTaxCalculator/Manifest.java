/*
 * Holds one permission name as a constant string scoped to this app's package.
 */
package com.Calculator.SalesTaxCalculator;

public final class Manifest {
    public static final class permission {
        public static final  java.lang.String C2D_MESSAGE="com.Calculator.SalesTaxCalculator.permission.C2D_MESSAGE";
    }
}
