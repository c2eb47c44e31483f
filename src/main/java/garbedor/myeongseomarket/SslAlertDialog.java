/*
 * Shows a one-time warning dialog for an SSL error reported through a SslErrorHandler; the
 * constructor builds the dialog and keeps the handler, and show() displays it. Either button
 * cancels the pending load.
 */
package garbedor.myeongseomarket;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.SslErrorHandler;

class SslAlertDialog {

    private SslErrorHandler handler = null;
    private AlertDialog dialog = null;

    SslAlertDialog( SslErrorHandler handler, Activity activity)
    {
        // With a null handler or activity the constructor returns early and dialog stays null, so
        // show() must only be called after construction with non-null arguments.
        if( handler == null || activity == null )
            return;

        this.handler = handler;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage( "ssl 인증서가 올바르지 않습니다." );
        // Both buttons share this listener, so every choice cancels the request and none lets it
        // proceed.
        DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SslAlertDialog.this.handler.cancel();
            }
        };
        builder.setPositiveButton("확인", cancel);
        builder.setNegativeButton("취소", cancel);
        dialog = builder.create();
    }

    void show()
    {
        dialog.show();
    }

}
