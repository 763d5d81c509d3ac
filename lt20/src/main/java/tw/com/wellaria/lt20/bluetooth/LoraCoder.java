/*
 * Splits outgoing text into BLE frames of at most 20 bytes and rebuilds text from incoming frames,
 * reporting both through LocaCoderCallback. sendLoRa sends the UTF-8 bytes as a first frame with
 * the 0xC0 header and a frame count, then frames led by a running index, the final one marked
 * L_PACKET. receiveLoRa keeps state between calls in a 256-byte buffer with a write index,
 * expected count and next index. sendLoRa also resets that receive state, so a message still
 * arriving is dropped.
 */
package tw.com.wellaria.lt20.bluetooth;

import android.util.Log;

import java.nio.charset.StandardCharsets;

import tw.com.wellaria.lt20.Utils;

public class LoraCoder {

    private final byte BLE_HEADER = (byte) 0xC0;
    /**
     * 17 payload bytes fit after the 3-byte first header and 18 after the 2-byte later header,
     * each filling a 20-byte frame.
     */
    private final int PAYLOAD_LEN1 = 17;
    private final int PAYLOAD_LEN2 = 18;
    /**
     * Type bits placed in byte 1; receiveLoRa reads them back with the 0xE0 mask.
     */
    private final byte F_PACKET = (byte) 0x80;
    private final byte M_PACKET = (byte) 0x40;
    private final byte L_PACKET = (byte) 0x20;
    /**
     * Reassembly buffer size; a message that would overrun it is rejected.
     */
    private final int UART_BUF_SIZE = 256;

    /**
     * F_PACKET while waiting for a first frame, M_PACKET while collecting later ones.
     */
    private int rec_status = F_PACKET;
    private int total_packet = 0;
    /**
     * Index that the next later frame must carry in byte 0.
     */
    private int index_packet = 0;

    private byte[] rec_data_array = new byte[UART_BUF_SIZE];
    private int rec_index = 0;

    private final LocaCoderCallback callback;

    public LoraCoder(LocaCoderCallback loCaCallback) {
        this.callback = loCaCallback;
    }

    public void clear_lora_array() {
        // Zeroes the buffer only; rec_index and the state are left as they are.
        for (int i = 0; i < UART_BUF_SIZE; i++) {
            rec_data_array[i] = 0;
        }
    }

    public void sendLoRa(String data) {
        rec_data_array = new byte[UART_BUF_SIZE];
        rec_index = 0;
        rec_status = F_PACKET;
        total_packet = 0;
        index_packet = 0;

        byte[] ar;
        try {
            // If encoding fails nothing is sent and onEncodeEnd is not called.
            ar = data.getBytes("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // Scratch frame reused each round; every frame is copied out at its exact length before
        // onEncode.
        byte[] data_array = new byte[20];
        int tx_len = 0;
        int tx_idx = 0;
        int len = ar.length;
        int tx_remainder = len;
        int cnt = tx_idx;
        int payload_len = PAYLOAD_LEN1;
        int type = F_PACKET;
        byte pid = 0;
        // Empty text sends no frames, but onEncodeEnd still runs. Example for 40 bytes: a 20-byte
        // first frame with count 40/18+1 = 3, a 20-byte frame with index 1, then a 7-byte L_PACKET
        // frame with index 2.
        while (tx_remainder > 0) {
            // first packet has a 3-byte header (header, type, packet count), later ones 2 bytes (pid, type)
            int header_len;
            if (tx_remainder > payload_len) {
                tx_len = payload_len;
            } else {
                tx_len = tx_remainder;
            }
            if (type == F_PACKET) {
                System.arraycopy(ar, cnt, data_array, 3, tx_len);
                data_array[0] = BLE_HEADER;
                data_array[1] = (byte) (type | pid);

                // A message of 17 bytes or fewer is one first frame with count 1 and no last
                // frame.
                if (tx_remainder <= payload_len)
                    data_array[2] = (byte) 0x01;
                else
                    data_array[2] = (byte) (len / PAYLOAD_LEN2 + 1);

                type = M_PACKET;
                payload_len = PAYLOAD_LEN2;
                header_len = 3;
                tx_len += 3;
                pid++;
            } else {
                System.arraycopy(ar, cnt, data_array, 2, tx_len);
                data_array[0] = pid++;
                // The frame that takes all remaining bytes is the last one.
                if (tx_len == tx_remainder)
                    type = L_PACKET;

                data_array[1] = (byte) type;
                header_len = 2;
                tx_len += 2;
            }
            byte[] tx = new byte[tx_len];
            System.arraycopy(data_array, 0, tx, 0, tx_len);
            callback.onEncode(tx);
            // Both counters move by payload bytes only, the frame length minus its header.
            cnt = cnt + tx_len - header_len;
            tx_remainder = tx_remainder - tx_len + header_len;
            try {
                // The 200 ms pause blocks the calling thread, so sending takes about 0.2 s per
                // frame.
                Thread.sleep(200);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        callback.onEncodeEnd();
    }

    /**
     * A first frame sets the expected count; one that arrives mid-message starts the new message.
     * Each later frame must carry the next index in byte 0. Any mismatch resets to waiting for a
     * first frame. onDecode runs for every accepted frame, with an empty string until the message
     * completes.
     */
    public void receiveLoRa(byte[] receiving_data) {
        int received_data_length = receiving_data.length;

        String receivedString = "";

        showDebugString(receiving_data);

        //header not only length == 3, it like [C0 0D 6B 54 7E 2C 50 6C 65 61 73 65 2C 52]
        if (received_data_length < 3) {
            rec_status = F_PACKET;
            rec_index = 0;
            Log.e("Receive ERROR", "NRF_ERROR_INVALID_LENGTH");
            return;
        }

        // A 0xC0 in byte 0 restarts assembly even mid-message, and byte 2 gives the new frame
        // count.
        if (rec_status == F_PACKET || receiving_data[0] == BLE_HEADER) {
            total_packet = (int) receiving_data[2];

            // A first frame whose payload would not fit the buffer resets to waiting.
            if (received_data_length - 3 > rec_data_array.length) {
                rec_status = F_PACKET;
                rec_index = 0;
                Log.e("F_PACKET NRF_ERROR_INVALID_LENGTH", String.valueOf(received_data_length));
                return;
            }

            System.arraycopy(receiving_data, 3, rec_data_array, 0, received_data_length - 3);
            rec_index = received_data_length - 3;

            if (total_packet == 1) {
                // Only this message's bytes are read, as UTF-8 text; zero bytes are skipped.
                receivedString = new String(rec_data_array, 0, rec_index, StandardCharsets.UTF_8).replace("\0", "");
                rec_status = F_PACKET;
                rec_index = 0;
            } else {
                rec_status = M_PACKET;
                index_packet = 1;
            }
        } else if (rec_status == M_PACKET) {
            // With a count of 3, later frames must carry 1 and then 2; a repeated or skipped
            // index, or any frame past the count, resets.
            if ((index_packet >= total_packet) | (receiving_data[0] != index_packet)) {
                rec_status = F_PACKET;
                rec_index = 0;
                Log.e("M_PACKET NRF_ERROR_INVALID_DATA", String.valueOf(receiving_data[0]));
                return;
            }

            // The payload must fit in the space left after rec_index.
            if (rec_index < 0 || received_data_length - 2 > rec_data_array.length - rec_index) {
                rec_status = F_PACKET;
                rec_index = 0;
                Log.e("M_PACKET NRF_ERROR_INVALID_LENGTH", String.valueOf(received_data_length));
                return;
            }

            System.arraycopy(receiving_data, 2, rec_data_array, rec_index, received_data_length - 2);
            rec_index += received_data_length - 2;

            index_packet++;

            // Only the top three bits hold the type, as sendLoRa sets them.
            int pkt_type = (int) receiving_data[1] & 0xE0;

            // The last-frame bit ends the message, not reaching total_packet; once the index
            // reaches the count without it, the next frame is rejected.
            if (pkt_type == L_PACKET) {
                receivedString = new String(rec_data_array, 0, rec_index, StandardCharsets.UTF_8).replace("\0", "");
                rec_status = F_PACKET;
                rec_index = 0;

                if (receivedString.contains(",")) {

                }
            }
        }

        Log.e("Receive String", receivedString);
        callback.onDecode(receivedString);
    }

    public static String showDebugString(byte[] array) {
        String dataString = "";
        for (int j = 0; j < array.length; j++) {
            // Each byte goes through Utils.toHex and is followed by a space.
            dataString = dataString + Utils.toHex(array[j]) + " ";
        }
        return dataString;
    }

    /**
     * onEncode gets each frame in send order and onEncodeEnd follows the last one.
     */
    public interface LocaCoderCallback {

        void onEncode(byte[] data);

        void onEncodeEnd();

        void onDecode(String data);
    }
}
