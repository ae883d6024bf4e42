// Stand-in for the support library's AlertDialog under its one-letter name (b.a_2 is its Builder):
// it builds and shows the platform AlertDialog.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class b {
    /**
     * Unlike the support library's AlertDialog, which is itself a Dialog, this only holds the
     * platform dialog and offers show() alone, with no dismiss or other Dialog methods.
     */
    private final AlertDialog dialog;

    b(AlertDialog dialog) {
        this.dialog = dialog;
    }

    public void show() {
        dialog.show();
    }

    public static class a_2 {
        private final AlertDialog.Builder builder;

        public a_2(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        public a_2(Context context, int themeResId) {
            builder = new AlertDialog.Builder(context, themeResId);
        }

        public a_2 a(CharSequence title) {
            builder.setTitle(title);
            return this;
        }

        public a_2 b(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        public a_2 b(View view) {
            builder.setView(view);
            return this;
        }

        public a_2 a(CharSequence text, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(text, listener);
            return this;
        }

        public a_2 b(CharSequence text, DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(text, listener);
            return this;
        }

        public a_2 a(CharSequence[] items, DialogInterface.OnClickListener listener) {
            builder.setItems(items, listener);
            return this;
        }

        public b b() {
            return new b(builder.create());
        }
    }
}
