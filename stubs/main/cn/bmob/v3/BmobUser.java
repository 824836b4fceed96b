/*
 * Stand-in for the Bmob cloud SDK's user (see BmobObject): a name can be signed up once, and
 * login needs the password it was signed up with.
 */
package cn.bmob.v3;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.SaveListener;

public class BmobUser extends BmobObject {
    private String username;
    private String password;

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void signUp(SaveListener<String> listener) {
        if (find(username) != null) {
            listener.done(null, new BmobException("username '" + username + "' already taken."));
            return;
        }
        save(listener);
    }

    /**
     * Unlike the Bmob SDK, a successful login keeps no signed-in user in a local cache; only the
     * stored object is handed back.
     */
    public void login(SaveListener<BmobUser> listener) {
        BmobUser user = find(username);
        if (user == null || !user.password.equals(password)) {
            listener.done(null, new BmobException("username or password incorrect."));
        } else {
            listener.done(user, null);
        }
    }

    private static BmobUser find(String username) {
        synchronized (TABLE) {
            for (BmobObject object : TABLE) {
                if (object instanceof BmobUser && ((BmobUser) object).username.equals(username)) {
                    return (BmobUser) object;
                }
            }
        }
        return null;
    }
}
