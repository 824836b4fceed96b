/*
 * Stand-in for the Bmob cloud SDK, a sign-in service that can't be had here: objects are kept in
 * this process's memory, and listeners are answered at once.
 */
package cn.bmob.v3;

import cn.bmob.v3.listener.SaveListener;

import java.util.ArrayList;
import java.util.List;

public class BmobObject {
    static final List<BmobObject> TABLE = new ArrayList<>();
    private String objectId;

    public String getObjectId() {
        return objectId;
    }

    public void save(SaveListener<String> listener) {
        synchronized (TABLE) {
            // Ids here count 1, 2, 3 in saving order; Bmob's server assigns its own.
            objectId = String.valueOf(TABLE.size() + 1);
            TABLE.add(this);
        }
        listener.done(objectId, null);
    }
}
