package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Stand-in for material-dialogs' MaterialDialog, its Builder (a) and ButtonCallback (b): a
 * platform AlertDialog does the work.
 */
public class f extends AlertDialog {

    private View customView;

    f(Context context, int theme) {
        super(context, theme);
    }

    /** The inflated custom view. */
    public View f() {
        return customView;
    }

    /** Runs a on the positive button and b on the negative one. */
    public static class b {
        public void a(f dialog) {
        }

        public void b(f dialog) {
        }
    }

    public static class a {
        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private CharSequence positiveText;
        private CharSequence negativeText;
        private int customViewLayout;
        private b callback = new b();
        private boolean cancelable = true;
        private int theme = i.a;

        public a(Context context) {
            this.context = context;
        }

        public a a(CharSequence title) {
            this.title = title;
            return this;
        }

        public a a(int title) {
            return a(context.getText(title));
        }

        public a b(CharSequence message) {
            this.message = message;
            return this;
        }

        public a b(int positiveText) {
            this.positiveText = context.getText(positiveText);
            return this;
        }

        public a c(int negativeText) {
            return d(context.getText(negativeText));
        }

        public a d(CharSequence negativeText) {
            this.negativeText = negativeText;
            return this;
        }

        public a d(int customViewLayout) {
            this.customViewLayout = customViewLayout;
            return this;
        }

        public a a(b callback) {
            this.callback = callback;
            return this;
        }

        /** Not cancelable by back or a touch outside. */
        public a c() {
            this.cancelable = false;
            return this;
        }

        public a e(int theme) {
            this.theme = theme;
            return this;
        }

        public f d() {
            final f dialog = new f(context, theme);
            dialog.setTitle(title);
            dialog.setMessage(message);
            dialog.setCancelable(cancelable);
            if (customViewLayout != 0) {
                dialog.customView = LayoutInflater.from(dialog.getContext()).inflate(customViewLayout, null);
                dialog.setView(dialog.customView);
            }
            if (positiveText != null) {
                dialog.setButton(BUTTON_POSITIVE, positiveText, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        callback.a(dialog);
                    }
                });
            }
            if (negativeText != null) {
                dialog.setButton(BUTTON_NEGATIVE, negativeText, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        callback.b(dialog);
                    }
                });
            }
            return dialog;
        }
    }
}
