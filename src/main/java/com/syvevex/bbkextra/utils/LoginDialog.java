/*
 * Shows a login dialog built from the login_dialog layout, with a message, username and password
 * fields and two buttons. The login button calls the caller's listener and then dismisses; cancel
 * only dismisses. Callers read the entered values through the getters.
 */
package com.syvevex.bbkextra.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.syvevex.bbkextra.R;

public class LoginDialog {
    /**
     * Read at click time, so it may be set any time before the login button is pressed.
     */
    View.OnClickListener listener;
    Dialog login;

    public LoginDialog(Context ctx, String title, String msg) {
        login = new Dialog(ctx);
        login.setContentView(R.layout.login_dialog);
        login.setTitle(title);
        TextView messageText = (TextView)login.findViewById(R.id.message);
        messageText.setText(msg);
        Button btnLogin = (Button)login.findViewById(R.id.btnLogin);
        Button btnCancel = (Button)login.findViewById(R.id.btnCancel);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before dismissal, so it can read getUsername and getPassword
                // while the dialog is still up.
                if (listener != null) {
                    listener.onClick(v);
                }
                login.dismiss();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login.dismiss();
            }
        });
    }

    public void setUsername(String username) {
        // A null value leaves the field's current text unchanged.
        if (username != null) {
            EditText text = (EditText) login.findViewById(R.id.txtUsername);
            text.setText(username);
        }
    }

    public String getUsername() {
        EditText text = (EditText) login.findViewById(R.id.txtUsername);
        // Returns the field's current text, empty if nothing was typed.
        return text.getText().toString();
    }

    public void setPassword(String password) {
        // As with the username, null keeps whatever the field already holds.
        if (password != null) {
            EditText text = (EditText) login.findViewById(R.id.txtPassword);
            text.setText(password);
        }
    }

    public String getPassword() {
        EditText text = (EditText) login.findViewById(R.id.txtPassword);
        return text.getText().toString();
    }

    public void setOnClickListener(View.OnClickListener l) {
        listener = l;
    }

    public void show() {
        login.show();
    }
}
