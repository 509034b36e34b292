/* Stand-in for Google App Indexing's action (see AppIndex). */
package com.google.android.gms.appindexing;

/**
 * Offers no newAction factory as Google's Action does, only the Builder with type, object and
 * status.
 */
public final class Action {
    public static final String TYPE_VIEW = "http://schema.org/ViewAction";
    public static final String STATUS_TYPE_COMPLETED = "http://schema.org/CompletedActionStatus";

    private final String type, status;
    private final Thing object;

    private Action(Builder builder) {
        type = builder.type;
        status = builder.status;
        object = builder.object;
    }

    @Override
    public String toString() {
        return type + " " + object + " " + status;
    }

    public static final class Builder {
        private final String type;
        private String status;
        private Thing object;

        public Builder(String type) {
            this.type = type;
        }

        public Builder setObject(Thing object) {
            this.object = object;
            return this;
        }

        public Builder setActionStatus(String status) {
            this.status = status;
            return this;
        }

        public Action build() {
            return new Action(this);
        }
    }
}
