package core;

import auth.User;
import local.LocalStore;

/** Java, so syncEngine may be null and still be read without a check, as the jobs do. */
public class Client {
    public final EventManager eventManager = new EventManager();
    public final LocalStore localStore;
    public SyncEngine syncEngine;

    public Client(User user) {
        localStore = new LocalStore(user);
        syncEngine = new SyncEngine(user, localStore, new RemoteStore(), eventManager);
    }
}
