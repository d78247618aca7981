/*
 * Stand-in for the pay station host's credit source API, which no registry serves. It holds only
 * the members the plug-ins in src/main/java call, written from those calls.
 */
package biz.papercut.pcng.release.paystation.creditsource;

import java.util.List;
import java.util.Map;

public interface CreditSource extends Messages {

    String getVendorId();

    String getVendorKey();

    Map<String, String> startup(Callbacks callbacks, Map<String, String> config);

    void shutdown();

    void beginSession(Map<String, String> info);

    DebitResponse debit(double amount);

    boolean canGiveChange();

    boolean endSession();

    /** The plug-in's answer to a debit. */
    class DebitResponse {
        private final boolean success;
        private final double amount;
        private final String comment;

        public DebitResponse(boolean success, double amount, String comment) {
            this.success = success;
            this.amount = amount;
            this.comment = comment;
        }

        @Override
        public String toString() {
            return "DebitResponse(" + success + ", " + amount + ", " + comment + ")";
        }
    }

    /** What the host does for the plug-in. */
    interface Callbacks extends Messages {

        void logMessage(String message, MessageType type);

        void displayUserMessage(String message, MessageType type);

        void resetActivityTimeout();

        void credit(List<Payment> payments, String comment);

        void credit(double amount, String comment);

        void updateAvailableCredit(double amount);

        void endSession();

        class Payment {
            public enum DenominationType { Coin, Bill, Other }

            private final double amount;
            private final DenominationType denominationType;

            public Payment(double amount, DenominationType denominationType) {
                this.amount = amount;
                this.denominationType = denominationType;
            }

            public double getAmount() {
                return amount;
            }

            public DenominationType getDenominationType() {
                return denominationType;
            }
        }
    }
}

/** Holds the one MessageType that both CreditSource and CreditSource.Callbacks name. */
interface Messages {
    enum MessageType { Information, Warning, Error }
}
