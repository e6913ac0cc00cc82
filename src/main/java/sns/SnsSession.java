package sns;

import com.branotix.ilib.share.sns.SnsException;
import com.branotix.ilib.share.sns.SnsRequest;

/**
 * A signed-in account of one network.
 */
public interface SnsSession {

    boolean hasPermission(int permission);

    default boolean isValid() {
        return !isExpired();
    }

    default boolean isExpired() {
        return !isValid();
    }

    SnsRequest createRequest();

    interface AccountCallback {
        void onResult(AccountResult result);

        /**
         * A login step is under way (e.g. the code exchange after the browser returned).
         */
        default void onProgress(int progress) {
        }
    }

    /**
     * error is null on success.
     */
    class AccountResult {
        public final SnsSession session;
        public final SnsException error;

        public AccountResult(SnsSession session, SnsException error) {
            this.session = session;
            this.error = error;
        }

        @Override
        public String toString() {
            return "{session=" + session + ", error=" + error + "}";
        }
    }
}
