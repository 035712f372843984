package com.seltabex.app;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Runnable that holds the activity, six edit fields, a note, a string, a dialog array and a text
 * view, and passes them unchanged and in this order to the activity's _lambda$planDivSheet$46
 * method.
 */
public final /* synthetic */ class NativeActivity$$ExternalSyntheticLambda19 implements Runnable {
    public final /* synthetic */ NativeActivity f$0;
    public final /* synthetic */ EditText f$1;
    public final /* synthetic */ EditText f$2;
    public final /* synthetic */ EditText f$3;
    public final /* synthetic */ EditText f$4;
    public final /* synthetic */ EditText f$5;
    public final /* synthetic */ EditText f$6;
    public final /* synthetic */ NativeNote f$7;
    public final /* synthetic */ String f$8;
    /**
     * The array itself is captured, so an element set after construction is still seen when run()
     * executes.
     */
    public final /* synthetic */ Dialog[] f$9;
    public final /* synthetic */ TextView f$10;

    public /* synthetic */ NativeActivity$$ExternalSyntheticLambda19(NativeActivity nativeActivity, EditText editText, EditText editText2, EditText editText3, EditText editText4, EditText editText5, EditText editText6, NativeNote nativeNote, String str, Dialog[] dialogArr, TextView textView) {
        this.f$0 = nativeActivity;
        this.f$1 = editText;
        this.f$2 = editText2;
        this.f$3 = editText3;
        this.f$4 = editText4;
        this.f$5 = editText5;
        this.f$6 = editText6;
        this.f$7 = nativeNote;
        this.f$8 = str;
        this.f$9 = dialogArr;
        this.f$10 = textView;
    }

    @Override
    public final void run() {
        this.f$0._lambda$planDivSheet$46$com_seltabex_app_NativeActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10);
    }
}
