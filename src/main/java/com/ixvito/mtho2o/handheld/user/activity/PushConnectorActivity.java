/*
 * Routes a launch from a push notification to the main screen, handling chat payloads and a
 * possible login first. routTo reads the "target" and "content" extras and stores the intent so
 * goNext can forward its extras to MainActivity. Chat payloads go straight on, after a system push
 * is posted as an incoming message. Other non-empty payloads need a logged-in user: LoginActivity
 * runs for result, and onActivityResult then moves on or closes.
 */
package com.ixvito.mtho2o.handheld.user.activity;

import android.content.Intent;
import android.os.Bundle;

import com.eagletsoft.mobi.common.activity.StatefulActivity;
import com.google.gson.Gson;
import com.ixvito.mtho2o.connection.chat.MessageManager;
import com.ixvito.mtho2o.connection.db.Connection;
import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.local.UserLocal;
import com.ixvito.mtho2o.model.User;
import com.ixvito.mtho2o.model.push.ChatContent;
import com.ixvito.mtho2o.user.activity.MainActivity;
import com.ixvito.mtho2o.user.activity.my.LoginActivity;

import org.apache.commons.lang3.StringUtils;

public class PushConnectorActivity extends StatefulActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The first launch intent takes the same routing as later ones.
        routTo(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A later intent delivered to this existing instance is routed again, replacing the stored
        // one.
        routTo(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 9 is the login request started in ifStartLogin; 1 means the login succeeded
        if (requestCode == 9) {
            if (resultCode == 1) {
                // goNext reads the extras of the intent stored by routTo, so the push data
                // survives the detour through login.
                goNext();
            } else {
                // Any other result, including a cancelled login, closes the connector without
                // opening the main screen.
                finish();
            }
        }
    }

    private void goNext() {
        Intent intent = new Intent(this, MainActivity.class);
        // Extras are copied only when present, so a bare launch opens MainActivity with none.
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        startActivity(intent);
        // Finishing keeps the connector off the back stack once the main screen is shown.
        finish();
    }

    private boolean ifStartLogin(Intent passIntent) {
        User user = UserLocal.getInstance().getCurrent();
        if (user == null) {
            Intent intent = new Intent(this, LoginActivity.class);
            // Copies every extra of the push intent into the login intent.
            intent.putExtras(passIntent);
            startActivityForResult(intent, 9);
            // Returning true tells routTo to defer goNext until onActivityResult reports the login
            // outcome.
            return true;
        }
        return false;
    }

    private void routTo(Intent intent) {
        // goNext and onActivityResult both read getIntent(), so without this a new push would open
        // the main screen with the first launch's extras.
        setIntent(intent);

        String target = intent.getStringExtra("target");
        String content = intent.getStringExtra("content");

        // Null or empty content skips parsing and the login check and goes straight to the main
        // screen.
        if (!StringUtils.isEmpty(content)) {
            Gson gson = new Gson();
            if ("chat".equals(target)) {
                // content must be JSON shaped like ChatContent; its paramdt fuid becomes the
                // friend id and tuid the user id.
                ChatContent cc = gson.fromJson(content, ChatContent.class);
                Connection conn = new Connection();
                conn.setFriendId(cc.getParamdt().getFuid());
                conn.setUserId(cc.getParamdt().getTuid());
                // A sender id of "-1" marks a system push: the friend id is cleared, a fixed
                // resource name and inner id 3 are set, and the "description" extra is posted as
                // incoming text.
                if ("-1".equals(conn.getFriendId())) {
                    conn.setFriendId(null);
                    conn.setFriendName(getString(R.string.msg_connection_push));
                    conn.setInnerId(3);
                    MessageManager.getInstance().sendIncomingText(conn, intent.getStringExtra("description"));
                }
                // Chat pushes reach the main screen without any login check.
                goNext();
            } else {
                if (!ifStartLogin(intent)) {
                    goNext();
                }
            }
        } else {
            goNext();
        }
    }

}
