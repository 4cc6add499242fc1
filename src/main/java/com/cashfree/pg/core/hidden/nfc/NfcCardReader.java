/*
 * Reads a contactless payment card's number and expiry over IsoDep with EMV commands. readCard
 * connects and runs readEmvCard, which selects the payment directory, takes the first application
 * id, selects that application, requests processing options with zero-filled PDOL data, then reads
 * the records the AFL lists until cardFrom finds track 2 data or a PAN with expiry. transceive
 * keeps only answers ending in status 9000, find walks BER-TLV data for one tag, and a null at any
 * step ends the read with no card.
 */
package com.cashfree.pg.core.hidden.nfc;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import androidx.annotation.Nullable;

import com.cashfree.pg.base.logger.CFLoggerService;
import com.cashfree.pg.core.hidden.nfc.NfcCardResponse.CardType;
import com.cashfree.pg.core.hidden.nfc.NfcCardResponse.EmvCard;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class NfcCardReader {

    private static final String TAG = "NfcCardReader";
    private static final byte[] PPSE = "2PAY.SYS.DDF01".getBytes(StandardCharsets.US_ASCII);

    @Nullable
    public NfcCardResponse readCard(Tag tag) {
        // Any exception is logged and turned into null; a read that ran but found no card still
        // returns a response whose card is null.
        try (IsoDep isoDep = IsoDep.get(tag)) {
            isoDep.connect();
            return new NfcCardResponse(readEmvCard(isoDep));
        } catch (Exception e) {
            CFLoggerService.getInstance().e(TAG, "Error in readCard::" + e.getMessage());
            return null;
        }
    }

    private static EmvCard readEmvCard(IsoDep isoDep) throws Exception {
        // A failed select gives null from transceive and find on null returns null, so no separate
        // status check is needed.
        byte[] aid = find(transceive(isoDep, select(PPSE)), 0x4F);
        if (aid == null) {
            return null;
        }
        CardType type = CardType.fromAid(hex(aid));
        byte[] pdol = find(transceive(isoDep, select(aid)), 0x9F38);
        byte[] options = transceive(isoDep, getProcessingOptions(pdol));

        // AFL: in 94 (format 2), or after the AIP's two bytes in 80 (format 1).
        byte[] afl = find(options, 0x94);
        byte[] format1 = find(options, 0x80);
        if (afl == null && format1 != null && format1.length > 2) {
            afl = Arrays.copyOfRange(format1, 2, format1.length);
        }
        // Track 2 may already sit in the processing-options answer, so records are read only when
        // that answer yields no card.
        EmvCard card = cardFrom(options, type);
        // AFL entries: SFI << 3, first record, last record, offline count.
        for (int i = 0; afl != null && card == null && i + 3 < afl.length; i += 4) {
            for (int record = afl[i + 1]; record <= afl[i + 2] && card == null; record++) {
                /**
                 * READ RECORD: afl[i] & 0xF8 keeps the SFI bits, and OR 0x04 marks P1 as a record
                 * number; the trailing 00 asks for the whole record.
                 */
                byte[] readRecord = {0x00, (byte) 0xB2, (byte) record, (byte) ((afl[i] & 0xF8) | 0x04), 0x00};
                card = cardFrom(transceive(isoDep, readRecord), type);
            }
        }
        return card;
    }

    private static EmvCard cardFrom(byte[] data, CardType type) {
        byte[] track2 = find(data, 0x57);
        if (track2 != null) {
            // PAN, separator D, then expiry as YYMM.
            String track = hex(track2);
            int separator = track.indexOf('D');
            // Example: hex 1234D2512 has the separator at 4, so the number is 1234 and the expiry
            // is characters 7-8, slash, characters 5-6, giving 12/25; a separator at 0 or fewer
            // than four digits after it falls through.
            if (separator > 0 && track.length() >= separator + 5) {
                return new EmvCard(type, track.substring(0, separator),
                        track.substring(separator + 3, separator + 5) + "/" + track.substring(separator + 1, separator + 3));
            }
        }
        byte[] pan = find(data, 0x5A);
        byte[] expiry = find(data, 0x5F24);
        if (pan != null && expiry != null && expiry.length == 3) {
            // The PAN is BCD padded with F; the expiry is YYMMDD.
            String date = hex(expiry);
            // Example: an expiry of 270531 gives 05/27.
            return new EmvCard(type, hex(pan).replace("F", ""), date.substring(2, 4) + "/" + date.substring(0, 2));
        }
        return null;
    }

    private static byte[] select(byte[] name) {
        // SELECT by name: CLA 00, INS A4, P1 04, P2 00, Lc, the name, then a trailing 00 as Le;
        // unset bytes stay zero from array creation.
        byte[] command = new byte[name.length + 6];
        command[1] = (byte) 0xA4;
        command[2] = 0x04;
        command[4] = (byte) name.length;
        System.arraycopy(name, 0, command, 5, name.length);
        return command;
    }

    private static byte[] getProcessingOptions(byte[] pdol) {
        int length = 0;
        // The PDOL lists tags and lengths without values, and only the lengths are summed.
        // Example: 9F 66 04 9F 02 06 gives 10, so the command is 18 bytes with Lc 12, then 83 0A,
        // ten zero bytes and a final 00.
        for (int i = 0; pdol != null && i < pdol.length; ) {
            if ((pdol[i++] & 0x1F) == 0x1F) {
                while ((pdol[i++] & 0x80) != 0) {
                    // the tag goes on
                }
            }
            length += pdol[i++] & 0xFF;
        }
        byte[] command = new byte[length + 8];
        command[0] = (byte) 0x80;
        command[1] = (byte) 0xA8;
        command[4] = (byte) (length + 2);
        command[5] = (byte) 0x83;
        command[6] = (byte) length;
        return command;
    }

    private static byte[] transceive(IsoDep isoDep, byte[] command) throws Exception {
        byte[] answer = isoDep.transceive(command);
        int n = answer.length;
        // Strips the two status bytes on success so callers parse only data; any other status, or
        // an answer under two bytes, gives null.
        if (n < 2 || answer[n - 2] != (byte) 0x90 || answer[n - 1] != 0x00) {
            return null;
        }
        return Arrays.copyOf(answer, n - 2);
    }

    @Nullable
    static byte[] find(byte[] data, int wanted) {
        int i = 0;
        while (data != null && i < data.length) {
            int first = data[i++] & 0xFF;
            // Bytes 00 and FF between objects are padding and are skipped.
            if (first == 0x00 || first == 0xFF) {
                continue;
            }
            int tag = first;
            // A first byte whose low five bits are all set continues the tag while each next byte
            // has bit 8 set: 9F 38 gives 0x9F38.
            if ((first & 0x1F) == 0x1F) {
                do {
                    tag = tag << 8 | data[i] & 0xFF;
                } while ((data[i++] & 0x80) != 0);
            }
            int length = data[i++] & 0xFF;
            // Above 0x80 the low bits count the length bytes that follow: 82 01 00 gives 256.
            if (length > 0x80) {
                int bytes = length & 0x7F;
                for (length = 0; bytes > 0; bytes--) {
                    length = length << 8 | data[i++] & 0xFF;
                }
            }
            if (i + length > data.length) {
                return null;
            }
            byte[] value = Arrays.copyOfRange(data, i, i + length);
            if (tag == wanted) {
                return value;
            }
            // Bit 0x20 of the first byte marks a constructed object, whose value is searched too,
            // so the first match depth-first wins: in 6F 05 84 03 AA BB CC, asking for 0x84 yields
            // AA BB CC.
            byte[] inner = (first & 0x20) != 0 ? find(value, wanted) : null;
            if (inner != null) {
                return inner;
            }
            i += length;
        }
        return null;
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Uppercase with two digits per byte, so the D separator and F padding match the
            // literals cardFrom looks for.
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
