package app.task;

import inject.DeferredValue;
import java.util.HashSet;
import java.util.Set;

/** Deferred values wait in queued while values is null. Java, so the job reads values unchecked. */
public class Pending {
    public final Set<DeferredValue> queued = new HashSet<>();
    public Set<Object> values;
}
