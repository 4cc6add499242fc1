/*
 * Result of one card read: a nullable EmvCard with scheme, number and MM/YY expiry, where the
 * scheme comes from matching the application id's hex against each CardType's prefix.
 */
package com.cashfree.pg.core.hidden.nfc;

import androidx.annotation.Nullable;

public class NfcCardResponse {

    public enum CardType {
        VISA("Visa", "A000000003"),
        MASTERCARD("Mastercard", "A000000004"),
        AMEX("American Express", "A000000025"),
        RUPAY("RuPay", "A000000524"),
        UNKNOWN("Unknown", "");

        private final String name;
        private final String ridPrefix;

        CardType(String name, String ridPrefix) {
            this.name = name;
            this.ridPrefix = ridPrefix;
        }

        public String getName() {
            return name;
        }

        static CardType fromAid(String aidHex) {
            for (CardType type : values()) {
                // Constants are tried in declaration order; UNKNOWN's empty prefix matches every
                // string, so it catches any id that none of the earlier prefixes match.
                if (aidHex.startsWith(type.ridPrefix)) {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }

    public static class EmvCard {

        private final CardType type;
        private final String cardNumber;
        private final String expireDate;

        EmvCard(CardType type, String cardNumber, String expireDate) {
            this.type = type;
            this.cardNumber = cardNumber;
            this.expireDate = expireDate;
        }

        public CardType getType() {
            return type;
        }

        public String getCardNumber() {
            return cardNumber;
        }

        public String getExpireDate() {
            return expireDate;
        }
    }

    /**
     * Null when the card answered but no number and expiry could be found.
     */
    @Nullable private final EmvCard emvCard;

    NfcCardResponse(@Nullable EmvCard emvCard) {
        this.emvCard = emvCard;
    }

    @Nullable
    public EmvCard getEmvCard() {
        return emvCard;
    }
}
