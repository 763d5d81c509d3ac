/*
 * Splits outgoing strings into BLE frames of at most 20 bytes and rebuilds incoming frames into
 * strings, reporting both through LocaCoderCallback. A first frame carries a header byte, a
 * first-packet flag, the total frame count and up to 17 payload bytes. Each later frame carries
 * its index, a middle or last flag and up to 18 bytes. Receive state is kept across receiveLoRa
 * calls on one instance, so frames must arrive in order, and each sendLoRa call resets that state.
 */
package tw.com.wellaria.lt10.bluetooth;

import android.util.Log;

import tw.com.wellaria.lt10.Utils;

public class LoraCoder {

    private final byte BLE_HEADER = (byte) 0xC0;
    /**
     * First-frame payload is 20 minus a 3-byte prefix; later frames use a 2-byte prefix, leaving
     * 18.
     */
    private final int PAYLOAD_LEN1 = 17;
    private final int PAYLOAD_LEN2 = 18;

    /**
     * Flags carried in byte 1 of every frame; the receiver tests the top three bits against
     * L_PACKET.
     */
    private final byte F_PACKET = (byte) 0x80;
    private final byte M_PACKET = 0x40;
    private final byte L_PACKET = 0x20;

    private final int UART_BUF_SIZE = 256;

    /**
     * F_PACKET means the next frame must start a message; M_PACKET means frames with index_packet
     * are expected.
     */
    private int rec_status = F_PACKET;
    private int total_packet = 0;
    private int index_packet = 0;
    /**
     * Holds at most 256 payload bytes of one message; rec_index is the next write position.
     */
    private byte[] rec_data_array = new byte[UART_BUF_SIZE];
    private int rec_index = 0;

    private final LocaCoderCallback callback;

    public LoraCoder(LocaCoderCallback callback) {
        this.callback = callback;
    }

    /**
     * Zeroes the buffer in place and leaves rec_index and rec_status as they are.
     */
    public void clear_lora_array(){
        for(int i=0; i<UART_BUF_SIZE; i++){
            rec_data_array[i] = 0;
        }
    }

    /**
     * Calls onEncode once per frame, 200 ms apart, then onEncodeEnd. For 40 bytes this gives three
     * frames: C0 80 03 plus 17 bytes, then 01 40 plus 18 bytes, then 02 20 plus 5 bytes. An empty
     * string gives no frames, only onEncodeEnd.
     */
    public void sendLoRa(String pload) {
        byte[] b;
        int start_index;
        int payload_len = PAYLOAD_LEN1;
        int total_payload_len;
        byte packet_index = 0;
        int current_payload_len = 0;
        int offset = 0;
        int packet_status = F_PACKET;

        // Any message being received is discarded here.
        rec_data_array = new byte[UART_BUF_SIZE];
        rec_index = 0;
        rec_status = F_PACKET;
        total_packet = 0;
        index_packet = 0;


        try {
            b = pload.getBytes("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        byte[] decodeByte;
        // Reused for every frame; each frame copies only its own prefix and payload length out of
        // it, so stale bytes from a longer earlier frame are never sent.
        decodeByte = new byte[20];

        total_payload_len = b.length;


        while (total_payload_len != 0) {
            byte[] encodeByte;
            if (total_payload_len > payload_len) {
                current_payload_len = payload_len;
            } else {
                current_payload_len = total_payload_len;
            }

            if (packet_status == F_PACKET) {
                System.arraycopy(b, offset, decodeByte, 3, current_payload_len);

                decodeByte[0] = BLE_HEADER;
                decodeByte[1] = (byte) (packet_status | 0x00);
                // The count is total / 18 + 1 when the payload is over 17 bytes: 40 gives 3, 35
                // gives 2, and exactly 17 gives 1.
                if(total_payload_len > PAYLOAD_LEN1){
                    decodeByte[2] = (byte) (total_payload_len/PAYLOAD_LEN2 + 1);
                }else{
                    decodeByte[2] = 1;
                }
                encodeByte = new byte[current_payload_len+3];
                start_index = 3;
                System.arraycopy(decodeByte, 0, encodeByte, 0, current_payload_len+start_index);
                packet_index = 1;
                packet_status = M_PACKET;
                payload_len = PAYLOAD_LEN2;
            } else {
                System.arraycopy(b, offset, decodeByte, 2, current_payload_len);


                decodeByte[0] = packet_index;
                // A later frame is marked last only when it holds all remaining bytes, so a
                // message that fits in the first frame never carries L_PACKET.
                if(current_payload_len == total_payload_len){
                    packet_status = L_PACKET;
                }
                decodeByte[1] = (byte) (packet_status | 0x00);

                encodeByte = new byte[current_payload_len+2];
                start_index = 2;
                System.arraycopy(decodeByte, 0, encodeByte, 0, current_payload_len+start_index);
                packet_index++;
            }
            callback.onEncode(encodeByte);

            offset += current_payload_len;
            total_payload_len -= current_payload_len;
            // The sleep runs on the caller's thread, so sending n frames blocks for about n times
            // 200 ms.
            try{
                Thread.sleep(200);

            } catch(Exception e){
                e.printStackTrace();
            }

        }

        callback.onEncodeEnd();
        return;
    }

    /**
     * Calls onDecode for every frame it accepts, with an empty string unless that frame completes
     * a message. Frames that fail a check reset to F_PACKET and return without a callback.
     */
    public void receiveLoRa(byte[] b) {
        int len = b.length;
        String pload = "";

        Log.e("recvLoRa", showDebugString(b));

        if (len < 3) {
            rec_status = F_PACKET;
            rec_index = 0;
            Log.e("Receive ERROR", "NRF_ERROR_INVALID_LENGTH");
            return;
        }

        if (rec_status == F_PACKET) {
            byte ui8_temp;
            ui8_temp = b[1];
            ui8_temp = b[0];
            // Only a frame that starts with the header can begin a message.
            if (b[0] != BLE_HEADER) {
                return;
            }
            // Read as a signed byte; the M_PACKET check compares later frame indexes against it.
            total_packet = b[2];

            if (len - 3 > rec_data_array.length) {
                rec_status = F_PACKET;
                rec_index = 0;
                Log.e("Receive ERROR", "NRF_ERROR_INVALID_LENGTH");
                return;
            }

            // rec_index is 0 in F_PACKET state, so the first frame's payload lands at the start of
            // the buffer.
            System.arraycopy(b, 3, rec_data_array, 0, len-3);
            rec_index += (len-3);

            if(total_packet == 1){

                // Keeps only the non-zero bytes of this message, one char per byte, so multi-byte
                // UTF-8 comes out as separate chars.
                for (int i=0; i<rec_index; i++) {
                    if (rec_data_array[i] != 0) {
                        pload += Character.toString((char) (rec_data_array[i] & 0xFF));
                    }
                }
                rec_status = F_PACKET;
                rec_index = 0;
            }else{
                rec_status = M_PACKET;
                index_packet = 1;
            }
        } else if (rec_status == M_PACKET) {
            // A frame whose index is out of order or not below the announced count drops the
            // partial message.
            if (b[0] != index_packet | index_packet >= total_packet) {
                rec_status = F_PACKET;
                rec_index = 0;
                Log.e("M_PACKET NRF_ERROR_INVALID_DATA", String.valueOf(b[0]));
                return;
            }

            // Rejects a frame that would write past the 256-byte buffer, for example 248 bytes
            // held plus an 18-byte payload.
            if (rec_index < 0 || len - 2 > rec_data_array.length - rec_index) {
                rec_status = F_PACKET;
                rec_index = 0;
                Log.e("Receive ERROR", "NRF_ERROR_INVALID_LENGTH");
                return;
            }

            System.arraycopy(b, 2, rec_data_array, rec_index, len-2);
            rec_index += (len-2);
            index_packet++;

            // Only the top three flag bits are compared, so other bits in byte 1 do not prevent
            // completion.
            if((b[1] & 0xE0) == L_PACKET){


                for (int i=0; i<rec_index; i++) {
                    if (rec_data_array[i] != 0) {
                        pload += Character.toString((char) (rec_data_array[i] & 0xFF));
                    }
                }

                rec_status = F_PACKET;
                rec_index = 0;
                if(pload.contains(",")){
                }
            }
        }
        Log.e("Receive String", pload);
        callback.onDecode(pload);

        return;
    }

    /**
     * Each byte is written as Utils.toHex followed by a space, including after the last byte.
     */
    public static String showDebugString(byte[] data){
        String debugString = "";
        for(int i=0; i<data.length; i++){
            debugString += Utils.toHex(data[i]) + " ";
        }
        return debugString;
    }

    public interface LocaCoderCallback {
        void onEncode(byte[] b);
        void onEncodeEnd();
        void onDecode(String data);
    }

}
