/*
 * Lists the two shape modes, circle and rectangle.
 */
package com.zaldedor.sdk.ui;

public enum FPhiUCShapeModeEnum {
    Circle,
    Rectangle,
}
