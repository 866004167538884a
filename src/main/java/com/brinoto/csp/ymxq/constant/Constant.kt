/*
 * Compile-time string constants for the ad app ID and splash code ID.
 */
package com.brinoto.csp.ymxq.constant

const val GROMORE_APP_ID = "YOUR_GROMORE_APP_ID"
const val SPLASH_CODE_ID = "YOUR_SPLASH_CODE_ID"
