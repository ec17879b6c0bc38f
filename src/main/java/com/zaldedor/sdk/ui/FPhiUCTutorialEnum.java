/*
 * Lists the two tutorial modes; FPhiUCTutorial passes the chosen mode's ordinal through its
 * intent.
 */
package com.zaldedor.sdk.ui;

public enum FPhiUCTutorialEnum {
    FPhiUCTutorialLivenessOptionalMode,
    FPhiUCTutorialLivenessMandatoryMode,
}
