package com.belrazo.binder.ui.pageview.sign;

import com.belrazo.binder.ui.common.MXStackActivity;

/**
 * The stack activity that hosts the signature editing screens (SignatureDialog, TextSignatureFragment).
 */
public class MXSignActivity extends MXStackActivity {
}
