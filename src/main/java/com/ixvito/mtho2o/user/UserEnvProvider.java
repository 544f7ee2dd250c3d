/*
 * Supplies MessageManager with the logged-in user as message sender, along with the default
 * request parameters built by ServiceUsages.
 */
package com.ixvito.mtho2o.user;

import com.ixvito.mtho2o.connection.chat.MessageManager;
import com.ixvito.mtho2o.connection.chat.MessagePeer;
import com.ixvito.mtho2o.local.UserLocal;
import com.ixvito.mtho2o.model.User;
import com.ixvito.mtho2o.user.service.ServiceUsages;

import java.util.Map;

public class UserEnvProvider implements MessageManager.EnvProvider {

    @Override
    public MessagePeer getMessageFrom() {
        User user = UserLocal.getInstance().getCurrent();
        // The numeric user id becomes a string by concatenation; with no logged-in user, null is
        // returned instead of a peer.
        return user != null ? new MessagePeer(user.getUserId() + "", user.getDisplayName(), user.getUserPic()) : null;
    }

    @Override
    public Map<String, Object> getDefaultParameters() {
        return ServiceUsages.makeDefaultParameters();
    }

}
