/*
 * Builds request frames for a card server and exchanges them over the one connection inherited
 * from SocketClient. Each send_ method packs its arguments into a fixed byte layout or a
 * concatenated string and hands it to frameBytesDefault or frameDefault. Those pass it on to
 * frameMessage, which prepends the request code and a fixed header and AES-encrypts the text. The
 * method then writes one line, reads one reply line and decrypts it in decodeReply. Any exception
 * is logged and makes the result null, and every send_ method closes the connection in its finally
 * block, so an instance serves a single request. P001 and P002 only build and return an encrypted
 * frame with a tail and never touch the socket.
 */
package kr.telvimex.hcecard.comm;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import kr.telvimex.hcecard.Const.ServerConfig;
import kr.telvimex.hcecard.util.StringUtils;
import kr.telvimex.hcecard.util.crypto.AesCipher;
import kr.telvimex.tcohce.Util.AppLogger;
import kr.telvimex.tcohce.Util.ByteUtil;

public final class CardClient extends SocketClient{
    public static final Object LOCK = new Object();
    /**
     * SocketClient connects during construction, so an IOException here means no instance exists;
     * the two timeouts are passed on unchanged.
     */
    public CardClient(String ipAddress, int port, int connectTimeout, int readTimeout ) throws IOException {
        super( ipAddress, port, connectTimeout, readTimeout);
    }

    /**
     * Body of 140 bytes: the first 128 bytes of a23 at 0, the first 8 of a21 at 128 and the first
     * 4 of buffer at 136.
     */
    public final String send_a23_a21(byte[] a23, byte[] a21, byte[] buffer)  {
        String response = null;
        // Building the body, sending, reading and decrypting all sit in one try, so a bad
        // argument, a timeout or a decrypt failure all end the same way.
        try {
            byte[] data = new byte[140];
            // System.arraycopy copies a fixed count, so a longer source is cut to that count and a
            // shorter or null one throws, which the catch turns into null.
            System.arraycopy(a23, 0, data, 0, 128);
            System.arraycopy(a21, 0, data, 128, 8);
            System.arraycopy(buffer, 0, data, 136, 4);
            // The 140 bytes become 280 hex characters, placed after the 4-character code and the
            // 12-character header.
            String sendData  = frameBytesDefault("T008",data);
            // The exchange is one request line followed by one reply line on the same connection.
            writer.println(sendData);
            writer.flush();
            // Blocks until a line arrives or the read timeout set in SocketClient expires; the
            // timeout throws and yields null.
            response = reader.readLine();
            response = decodeReply(response);
        } catch (Exception e) {
            AppLogger.error(e);
            // Callers get null for every kind of failure; the cause reaches only the log.
            response = null;
        }finally {
            // Runs after success and failure alike, so the connection is closed once the method
            // returns and a later call on this instance cannot reach the server.
            close();
        }
        return response;
    }

    /**
     * 140-byte body with the first 128 bytes of a23 at 0 and the first 8 of buffer at 128.
     */
    public final String send_T050_SecCard(byte[] a23, byte[] buffer){
        String response = null;
        try {
            byte[] data = new byte[140];
            System.arraycopy(a23, 0, data, 0, 128);
            System.arraycopy(buffer, 0, data, 128, 8);
            String sendData  = frameBytesDefault("T050",data);
            writer.println(sendData);
            writer.flush();
            response = reader.readLine();
            response = decodeReply(response);
        } catch (Exception e) {
            AppLogger.error(e);
            response = null;
        }finally {
            close();
        }
        return response;
    }

    /**
     * String body, not hex-encoded: the values StringUtils.requireLength returns for widths 16,
     * 256, 128 and 16, in that order, 416 characters at those widths.
     */
    public final String send_T007(String cardNumber, String secret, String sessionKey, String data){
        String response = null;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(StringUtils.requireLength(cardNumber,16));
            sb.append(StringUtils.requireLength(secret,256));
            sb.append(StringUtils.requireLength(sessionKey,128));
            sb.append(StringUtils.requireLength(data,16));
            // frameDefault skips the hex step, so the text goes into the frame as built.
            String sendData  = frameDefault("T007",sb.toString());
            writer.println(sendData);
            writer.flush();
            response = reader.readLine();
            response = decodeReply(response);
        } catch (Exception e) {
            AppLogger.error(e);
            response = null;
        }finally {
            close();
        }
        return response;
    }

    /**
     * Same two fields as send_T050_SecCard, a23 (128) at 0 and buffer (8) at 128, in a 136-byte
     * body that becomes 272 hex characters.
     */
    public final String send_T009_SecCard(byte[] a23, byte[] buffer){
        String response = null;
        try {
            byte[] data = new byte[136];
            System.arraycopy(a23, 0, data, 0, 128);
            System.arraycopy(buffer, 0, data, 128, 8);
            String sendData  = frameBytesDefault("T009",data);
            writer.println(sendData);
            writer.flush();
            response = reader.readLine();
            response = decodeReply(response);
        } catch (Exception e) {
            AppLogger.error(e);
            response = null;
        }finally {
            close();
        }
        return response;
    }

    /**
     * Widths 16, 8, 8 and 8 through StringUtils.requireLength give a 40-character body; send_T005
     * builds the same layout under code T005.
     */
    public final String send_T004(String cardNumber, String counter, String balance, String amount){
        String response = null;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(StringUtils.requireLength(cardNumber,16));
            sb.append(StringUtils.requireLength(counter,8));
            sb.append(StringUtils.requireLength(balance,8));
            sb.append(StringUtils.requireLength(amount,8));
            String sendData  = frameDefault("T004",sb.toString());
            writer.println(sendData);
            writer.flush();
            response = reader.readLine();
            response = decodeReply(response);
        } catch (Exception e) {
            AppLogger.error(e);
            response = null;
        }finally {
            close();
        }
        return response;
    }

    /**
     * 20-byte body: a05 (4) at 0, a21 (8) at 4, arrStickerList (4) at 12 and arrInfoList (4) at
     * 16, sent as 40 hex characters; send_T033_SecCard and send_T035_SecCard use the identical
     * layout under their own codes.
     */
    public final String send_T031_SecCard(byte[] a05, byte[] a21, byte[] arrStickerList, byte[] arrInfoList){
        String response = null;
        try {
            byte[] data = new byte[20];
            System.arraycopy(a05, 0, data, 0, 4);
            System.arraycopy(a21, 0, data, 4, 8);
            System.arraycopy(arrStickerList, 0, data, 12, 4);
            System.arraycopy(arrInfoList, 0, data, 16, 4);
            String sendData  = frameBytesDefault("T031",data);
            writer.println(sendData);
            writer.flush();
            response = reader.readLine();
            response = decodeReply(response);
        } catch (Exception e) {
            AppLogger.error(e);
            response = null;
        }finally {
            close();
        }
        return response;
    }

    /**
     * 38-byte body: a21 (8) at 0, a07 (4) at 8, one byte each from a23_1 and a23_2 at 12 and 13,
     * buffer (8) at 14, then a05, abMLEvent, arrStickerList and arrInfoList (4 each) at 22, 26, 30
     * and 34; send_T034_SecCard and send_T036_SecCard share it.
     */
    public final String send_T032_SecCard(byte[] a21, byte[] a07, byte[] a23_1, byte[] a23_2, byte[] buffer,
                                     byte[] a05, byte[] abMLEvent, byte[] arrStickerList, byte[] arrInfoList){
        String response = null;
        try {
            byte[] data = new byte[38];
            System.arraycopy(a21, 0, data, 0, 8);
            System.arraycopy(a07, 0, data, 8, 4);
            // Only the first byte of a23_1 and of a23_2 is taken, whatever their length.
            System.arraycopy(a23_1, 0, data, 12, 1);
            System.arraycopy(a23_2, 0, data, 13, 1);
            System.arraycopy(buffer, 0, data, 14, 8);
            System.arraycopy(a05, 0, data, 22, 4);
            System.arraycopy(abMLEvent, 0, data, 26, 4);
            System.arraycopy(arrStickerList, 0, data, 30, 4);
            System.arraycopy(arrInfoList, 0, data, 34, 4);
            String sendData  = frameBytesDefault("T032",data);
            writer.println(sendData);
            writer.flush();
            response = reader.readLine();
            response = decodeReply(response);
        } catch (Exception e) {
            AppLogger.error(e);
            response = null;
        }finally {
            close();
        }
        return response;
    }

    /**
     * Same 20-byte layout as send_T031_SecCard, led by a05, sent as T033.
     */
    public final String send_T033_SecCard(byte[] a05, byte[] a21, byte[] arrStickerList, byte[] arrInfoList){
        String response = null;
        try {
            byte[] data = new byte[20];
            System.arraycopy(a05, 0, data, 0, 4);
            System.arraycopy(a21, 0, data, 4, 8);
            System.arraycopy(arrStickerList, 0, data, 12, 4);
            System.arraycopy(arrInfoList, 0, data, 16, 4);
            String sendData  = frameBytesDefault("T033",data);
            writer.println(sendData);
            writer.flush();
            response = reader.readLine();
            response = decodeReply(response);
        } catch (Exception e) {
            AppLogger.error(e);
            response = null;
        }finally {
            close();
        }
        return response;
    }

    /**
     * Same 38-byte layout as send_T032_SecCard, sent as T034.
     */
    public final String send_T034_SecCard(byte[] a21, byte[] a07, byte[] a23_1, byte[] a23_2, byte[] buffer,
                                    byte[] a05, byte[] abMLEvent, byte[] arrStickerList, byte[] arrInfoList){
        String response = null;
        try {
            byte[] data = new byte[38];
            System.arraycopy(a21, 0, data, 0, 8);
            System.arraycopy(a07, 0, data, 8, 4);
            System.arraycopy(a23_1, 0, data, 12, 1);
            System.arraycopy(a23_2, 0, data, 13, 1);
            System.arraycopy(buffer, 0, data, 14, 8);
            System.arraycopy(a05, 0, data, 22, 4);
            System.arraycopy(abMLEvent, 0, data, 26, 4);
            System.arraycopy(arrStickerList, 0, data, 30, 4);
            System.arraycopy(arrInfoList, 0, data, 34, 4);
            String sendData  = frameBytesDefault("T034",data);
            writer.println(sendData);
            writer.flush();
            response = reader.readLine();
            response = decodeReply(response);
        } catch (Exception e) {
            AppLogger.error(e);
            response = null;
        }finally {
            close();
        }
        return response;
    }

    /**
     * Same 20-byte layout as send_T031_SecCard, sent as T035.
     */
    public final String send_T035_SecCard(byte[] a05, byte[] a21, byte[] arrStickerList, byte[] arrInfoList){
        String response = null;
        try {
            byte[] data = new byte[20];
            System.arraycopy(a05, 0, data, 0, 4);
            System.arraycopy(a21, 0, data, 4, 8);
            System.arraycopy(arrStickerList, 0, data, 12, 4);
            System.arraycopy(arrInfoList, 0, data, 16, 4);
            String sendData  = frameBytesDefault("T035",data);
            writer.println(sendData);
            writer.flush();
            response = reader.readLine();
            response = decodeReply(response);
        } catch (Exception e) {
            AppLogger.error(e);
            response = null;
        }finally {
            close();
        }
        return response;
    }

    /**
     * Same 38-byte layout as send_T032_SecCard, sent as T036.
     */
    public final String send_T036_SecCard(byte[] a21, byte[] a07, byte[] a23_1, byte[] a23_2, byte[] buffer,
                                    byte[] a05, byte[] abMLEvent, byte[] arrStickerList, byte[] arrInfoList){
        String response = null;
        try {
            byte[] data = new byte[38];
            System.arraycopy(a21, 0, data, 0, 8);
            System.arraycopy(a07, 0, data, 8, 4);
            System.arraycopy(a23_1, 0, data, 12, 1);
            System.arraycopy(a23_2, 0, data, 13, 1);
            System.arraycopy(buffer, 0, data, 14, 8);
            System.arraycopy(a05, 0, data, 22, 4);
            System.arraycopy(abMLEvent, 0, data, 26, 4);
            System.arraycopy(arrStickerList, 0, data, 30, 4);
            System.arraycopy(arrInfoList, 0, data, 34, 4);
            String sendData  = frameBytesDefault("T036",data);
            writer.println(sendData);
            writer.flush();
            response = reader.readLine();
            response = decodeReply(response);
        } catch (Exception e) {
            AppLogger.error(e);
            response = null;
        }finally {
            close();
        }
        return response;
    }

    /**
     * 16-byte body: a21 (8) at 0, then four bytes each of a23_1 at 8 and a23_2 at 12, where
     * send_T032_SecCard takes one byte of each.
     */
    public final String send_T042_SecCard(byte[] a21, byte[] a23_1, byte[] a23_2){
        String response = null;
        try {
            byte[] data = new byte[16];
            System.arraycopy(a21, 0, data, 0, 8);
            System.arraycopy(a23_1, 0, data, 8, 4);
            System.arraycopy(a23_2, 0, data, 12, 4);
            String sendData  = frameBytesDefault("T042",data);
            writer.println(sendData);
            writer.flush();
            response = reader.readLine();
            response = decodeReply(response);
        } catch (Exception e) {
            AppLogger.error(e);
            response = null;
        }finally {
            close();
        }
        return response;
    }

    /**
     * 20-byte body led by a21 (8), then a05, arrStickerList and arrInfoList (4 each) at 8, 12 and
     * 16, so a21 and a05 swap places compared with send_T031_SecCard.
     */
    public final String send_T021_T221_MST(byte[] a21, byte[] a05, byte[] arrStickerList, byte[] arrInfoList){
        String response = null;
        try {
            byte[] data = new byte[20];
            System.arraycopy(a21, 0, data, 0, 8);
            System.arraycopy(a05, 0, data, 8, 4);
            System.arraycopy(arrStickerList, 0, data, 12, 4);
            System.arraycopy(arrInfoList, 0, data, 16, 4);
            // The code follows ServerConfig.ENVIRONMENT: exactly 1 sends T221, any other value
            // sends T021, with the same body either way.
            String sendData  = frameBytesDefault(ServerConfig.ENVIRONMENT == 1 ? "T221" : "T021",data);
            writer.println(sendData);
            writer.flush();
            response = reader.readLine();
            response = decodeReply(response);
        } catch (Exception e) {
            AppLogger.error(e);
            response = null;
        }finally {
            close();
        }
        return response;
    }

    /**
     * Same 20-byte layout as send_T021_T221_MST, but always sent as T023 whatever
     * ServerConfig.ENVIRONMENT is.
     */
    public final String send_T023(byte[] a21, byte[] a05, byte[] arrStickerList, byte[] arrInfoList){
        String response = null;
        try {
            byte[] data = new byte[20];
            System.arraycopy(a21, 0, data, 0, 8);
            System.arraycopy(a05, 0, data, 8, 4);
            System.arraycopy(arrStickerList, 0, data, 12, 4);
            System.arraycopy(arrInfoList, 0, data, 16, 4);
            String sendData  = frameBytesDefault("T023",data);
            writer.println(sendData);
            writer.flush();
            response = reader.readLine();
            response = decodeReply(response);
        } catch (Exception e) {
            AppLogger.error(e);
            response = null;
        }finally {
            close();
        }
        return response;
    }

    /**
     * A fixed 28-byte head: a21 (8) at 0, transCounter (4) at 8, cardId (8) at 12, randomNumber (4) at 20
     * and signature (4) at 24. rideData is optional; when non-null its whole length is appended at
     * 28. For example, 16 bytes give a 44-byte body and 88 hex chars, while null sends only the
     * head.
     */
    public final String send_T022_T222(byte[] a21, byte[] transCounter, byte[] cardId, byte[] randomNumber, byte[] signature, byte[] rideData){
        String response = null;
        try {
            byte[] data;

            // rideData is tested twice, once to size the array and once to copy into it, so the
            // two checks must stay in step.
            if (rideData != null){
                data = new byte[28 + rideData.length];
            }else {
                data = new byte[28];
            }

            System.arraycopy(a21, 0, data, 0, 8);
            System.arraycopy(transCounter, 0, data, 8, 4);
            System.arraycopy(cardId, 0, data, 12, 8);
            System.arraycopy(randomNumber, 0, data, 20, 4);
            System.arraycopy(signature, 0, data, 24, 4);

            if (rideData != null){
                System.arraycopy(rideData, 0, data, 28, rideData.length);
            }

            // ENVIRONMENT 1 selects T222; any other value selects T022.
            String sendData  = frameBytesDefault(ServerConfig.ENVIRONMENT == 1 ? "T222" : "T022",data);

            writer.println(sendData);
            writer.flush();
            response = reader.readLine();
            response = decodeReply(response);
        } catch (Exception e) {
            AppLogger.error(e);
            response = null;
        }finally {
            close();
        }
        return response;
    }

    /**
     * Same layout as send_T022_T222, a 28-byte head plus all of rideData when it is non-null,
     * always sent as T024.
     */
    public final String send_T024(byte[] a21, byte[] transCounter, byte[] cardId, byte[] randomNumber, byte[] signature, byte[] rideData){
        String response = null;
        try {
            byte[] data;

            if (rideData != null){
                data = new byte[28 + rideData.length];
            }else {
                data = new byte[28];
            }

            System.arraycopy(a21, 0, data, 0, 8);
            System.arraycopy(transCounter, 0, data, 8, 4);
            System.arraycopy(cardId, 0, data, 12, 8);
            System.arraycopy(randomNumber, 0, data, 20, 4);
            System.arraycopy(signature, 0, data, 24, 4);

            if (rideData != null){
                System.arraycopy(rideData, 0, data, 28, rideData.length);
            }

            String sendData  = frameBytesDefault("T024",data);
            writer.println(sendData);
            writer.flush();
            response = reader.readLine();
            response = decodeReply(response);
        } catch (Exception e) {
            AppLogger.error(e);
            response = null;
        }finally {
            close();
        }
        return response;
    }

    /**
     * 8-byte body holding the first 8 bytes of a21; ENVIRONMENT 1 sends T210, otherwise T010.
     * Before encryption the frame is 4 + 12 + 16 = 32 characters.
     */
    public final String send_T010_T210(byte[] a21){
        String response = null;
        try {
            byte[] data = new byte[8];
            System.arraycopy(a21, 0, data, 0, 8);
            String sendData  = frameBytesDefault(ServerConfig.ENVIRONMENT == 1 ? "T210" : "T010",data);
            writer.println(sendData);
            writer.flush();
            response = reader.readLine();
            response = decodeReply(response);
        } catch (Exception e) {
            AppLogger.error(e);
            response = null;
        }finally {
            close();
        }
        return response;
    }

    /**
     * Identical 40-character layout to send_T004, sent as T005.
     */
    public final String send_T005(String cardNumber, String counter, String balance, String amount){
        String response = null;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(StringUtils.requireLength(cardNumber,16));
            sb.append(StringUtils.requireLength(counter,8));
            sb.append(StringUtils.requireLength(balance,8));
            sb.append(StringUtils.requireLength(amount,8));
            String sendData  = frameDefault("T005",sb.toString());
            writer.println(sendData);
            writer.flush();
            response = reader.readLine();
            response = decodeReply(response);
        } catch (Exception e) {
            AppLogger.error(e);
            response = null;
        }finally {
            close();
        }
        return response;
    }

    /**
     * Fields are appended as given, with no width handling, so the caller sets every width;
     * StringBuilder appends a null argument as the text null.
     */
    public final String send_T308(String cardId,String cardState, String cardVersion, String ntyId, String ntyFlag, String userHash){
        String response = null;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(cardId);
            sb.append(cardState);
            sb.append(cardVersion);
            sb.append(ntyId);
            sb.append(ntyFlag);
            sb.append(userHash);
            String sendData  = frameDefault("T308",sb.toString());
            writer.println(sendData);
            writer.flush();
            response = reader.readLine();
            response = decodeReply(response);
        } catch (Exception e) {
            AppLogger.error(e);
            response = null;
        }finally {
            close();
        }
        return response;
    }

    /**
     * Same unchecked concatenation as send_T308, in the order cardNumber, token, ticket, cardId,
     * userHash, payNumber.
     */
    public final String send_T302(String cardNumber, String token, String ticket, String cardId, String userHash, String payNumber){
        String response = null;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(cardNumber);
            sb.append(token);
            sb.append(ticket);
            sb.append(cardId);
            sb.append(userHash);
            sb.append(payNumber);
            String sendData  = frameDefault("T302",sb.toString());
            writer.println(sendData);
            writer.flush();
            response = reader.readLine();
            response = decodeReply(response);
        } catch (Exception e) {
            AppLogger.error(e);
            response = null;
        }finally {
            close();
        }
        return response;
    }

    /**
     * Body of 12 + buffer.length bytes: a21 (8) at 0, a 4-byte length at 8, then all of buffer at
     * 12.
     */
    public final String send_T320(byte[] a21, byte[] buffer){
        String response = null;
        try {
            // A null buffer throws here inside the try and yields null.
            byte[] data = new byte[12+buffer.length];
            System.arraycopy(a21, 0, data, 0, 8);
            // The length field is buffer.length*2, two hex characters per byte, taken from the
            // first 4 bytes of ByteUtil.intToByteArray. A 10-byte buffer stores 20 and makes a
            // 22-byte body, 44 hex characters.
            System.arraycopy(ByteUtil.intToByteArray(buffer.length*2), 0, data, 8, 4);
            System.arraycopy(buffer, 0, data, 12, buffer.length);
            String sendData  = frameBytesDefault("T320",data);
            writer.println(sendData);
            writer.flush();
            response = reader.readLine();
            response = decodeReply(response);
        } catch (Exception e) {
            AppLogger.error(e);
            response = null;
        }finally {
            close();
        }
        return response;
    }

    /**
     * customerNo and deviceNo are concatenated without width checks.
     */
    public final String send_T321(String customerNo, String deviceNo){
        String response = null;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(customerNo);
            sb.append(deviceNo);
            String sendData  = frameDefault("T321",sb.toString());
            writer.println(sendData);
            writer.flush();
            response = reader.readLine();
            response = decodeReply(response);
        } catch (Exception e) {
            AppLogger.error(e);
            response = null;
        }finally {
            close();
        }
        return response;
    }

    /**
     * buffer is framed whole, with no layout or length field of its own.
     */
    public final String send_C002(byte[] buffer){
        String response = null;
        try {
            String sendData  = frameBytesDefault("C002",buffer);
            writer.println(sendData);
            writer.flush();
            response = reader.readLine();
            response = decodeReply(response);
        } catch (Exception e) {
            AppLogger.error(e);
            response = null;
        }finally {
            close();
        }
        return response;
    }

    /**
     * The string overload concatenates cardNo, dataLength and accountHex without width checks.
     */
    public final String send_C003(String cardNo, String dataLength, String accountHex){
        String response = null;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(cardNo);
            sb.append(dataLength);
            sb.append(accountHex);
            String sendData  = frameDefault("C003",sb.toString());
            writer.println(sendData);
            writer.flush();
            response = reader.readLine();
            response = decodeReply(response);
        } catch (Exception e) {
            AppLogger.error(e);
            response = null;
        }finally {
            close();
        }
        return response;
    }

    /**
     * Byte overload of C003 with the same length-prefixed layout as send_T320: a21 (8),
     * buffer.length*2 in 4 bytes, then buffer.
     */
    public final String send_C003(byte[] a21, byte[] buffer){
        String response = null;
        try {
            byte[] data = new byte[12+buffer.length];
            System.arraycopy(a21, 0, data, 0, 8);
            System.arraycopy(ByteUtil.intToByteArray(buffer.length*2), 0, data, 8, 4);
            System.arraycopy(buffer, 0, data, 12, buffer.length);
            String sendData  = frameBytesDefault("C003",data);
            writer.println(sendData);
            writer.flush();
            response = reader.readLine();
            response = decodeReply(response);
        } catch (Exception e) {
            AppLogger.error(e);
            response = null;
        }finally {
            close();
        }
        return response;
    }

    /**
     * source is hex-encoded and sent as is, with no fixed layout.
     */
    public final String send_T201(byte[] source){
        String response = null;
        try {
            String sendData  = frameBytesDefault("T201",source);
            writer.println(sendData);
            writer.flush();
            response = reader.readLine();
            response = decodeReply(response);
        } catch (Exception e) {
            AppLogger.error(e);
            response = null;
        }finally {
            close();
        }
        return response;
    }

    /**
     * Builds a P001 frame without sending it: a 51-byte body is encrypted together with the hex of
     * a01 as the tail. Returns the ciphertext, or null on any exception. Being static, it uses no
     * connection and closes nothing.
     */
    public static String P001(byte[] a05, byte[] a19, byte[] snNonce, byte[] payAmount, byte[] a21, byte[] a15, byte[] a07, byte[] abIssuedCate, byte[] abGubun, byte[] a01){
        try {
            // SimpleDateFormat is not thread-safe; this instance is local to the call. The zone is
            // fixed to Asia/Seoul, so the stamp does not depend on the device's default zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            sdf.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
            String timeStamp = sdf.format(new Date());
            // The 14-digit stamp is converted by ByteUtil.HexStringtoBytes, and only its first 7
            // bytes are copied at 44.
            byte[] writeTime = ByteUtil.HexStringtoBytes(timeStamp);
            // a05 (8) at 0; a19, snNonce and payAmount (4 each) at 8, 12 and 16; a21 (8) at 20;
            // a15, a07, abIssuedCate and abGubun (4 each) at 28, 32, 36 and 40; the time (7) at
            // 44.
            byte[] data = new byte[51];
            System.arraycopy(a05, 0, data, 0, 8);
            System.arraycopy(a19, 0, data, 8, 4);
            System.arraycopy(snNonce, 0, data,12, 4);
            System.arraycopy(payAmount, 0, data, 16, 4);
            System.arraycopy(a21, 0, data, 20, 8);
            System.arraycopy(a15, 0, data, 28, 4);
            System.arraycopy(a07, 0, data, 32, 4);
            System.arraycopy(abIssuedCate, 0, data, 36, 4);
            System.arraycopy(abGubun, 0, data, 40, 4);
            System.arraycopy(writeTime, 0, data, 44,7);
            // Unlike the send_ methods the tail is not empty: the hex of a01 follows the hex body
            // inside the encrypted text.
            String sendData  = frameBytes("P001", data, ByteUtil.BytesToHexString(a01));
            return sendData;
        } catch (Exception e) {
            AppLogger.error(e);
            return null;
        }
    }

    /**
     * Same pattern as P001, but with a 63-byte body and two extra fields.
     */
    public static String P002(byte[] a05, byte[] a19, byte[] snNonce, byte[] buffer5, byte[] a21, byte[] a15, byte[] a07, byte[] abIssuedCate, byte[] abGubun, byte[] fieldAt48, byte[] fieldAt52, byte[] a01){
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            sdf.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
            String timeStamp = sdf.format(new Date());
            byte[] writeTime = ByteUtil.HexStringtoBytes(timeStamp);
            // Matches P001 up to offset 32, then a07 takes 8 bytes, abIssuedCate and abGubun move
            // to 40 and 44, fieldAt48 and fieldAt52 sit at 48 and 52, and the time fills 56 to 62.
            byte[] data = new byte[63];
            System.arraycopy(a05, 0, data, 0, 8);
            System.arraycopy(a19, 0, data, 8, 4);
            System.arraycopy(snNonce, 0, data,12, 4);
            System.arraycopy(buffer5, 0, data, 16, 4);
            System.arraycopy(a21, 0, data, 20, 8);
            System.arraycopy(a15, 0, data, 28, 4);
            System.arraycopy(a07, 0, data, 32, 8);
            System.arraycopy(abIssuedCate, 0, data, 40, 4);
            System.arraycopy(abGubun, 0, data, 44, 4);
            System.arraycopy(fieldAt48, 0, data, 48, 4);
            System.arraycopy(fieldAt52, 0, data, 52, 4);
            System.arraycopy(writeTime, 0, data, 56,7);
            String sendData  = frameBytes("P002", data, ByteUtil.BytesToHexString(a01));
            return sendData;
        } catch (Exception e) {
            AppLogger.error(e);
            return null;
        }
    }

    // Builds the plain frame (code, fixed header fields, payload, tail) and encrypts it
    private static String frameMessage(String bodyAdmin, String bodyPayload, String tail) {
        // The header after the code is "0392", "0200" and four spaces, 12 characters, so a
        // 4-character code puts the payload at character 16 of the plain text.
        StringBuilder sb = new StringBuilder();
        sb.append(bodyAdmin);
        sb.append("0392");
        sb.append("0200");
        sb.append("    ");
        sb.append(bodyPayload);
        sb.append(tail);
        String payload = sb.toString();
        // Code, header, payload and tail are encrypted as one string; nothing travels unencrypted.
        String sendData = AesCipher.encrypt(payload);
        // Only the request code is logged, not the payload or the ciphertext.
        AppLogger.info("SND >>> " + bodyAdmin);
        return sendData;
    }

    /**
     * Hex-encodes the raw bytes so the whole frame is text before encryption.
     */
    private static String frameBytes(String bodyAdmin, byte[] rawData, String tail) {
        String hexString = ByteUtil.BytesToHexString(rawData);
        return frameMessage(bodyAdmin, hexString, tail);
    }

    /**
     * Empty tail; every send_ method with a byte body goes through here.
     */
    private static String frameBytesDefault(String bodyAdmin, byte[] rawData) {
        return frameBytes(bodyAdmin, rawData, "");
    }

    /**
     * Empty tail for string bodies, which enter the frame without a hex step.
     */
    private static String frameDefault(String bodyAdmin, String bodyPayload) {
        return frameMessage(bodyAdmin, bodyPayload, "");
    }

    /**
     * readLine returns null when the server closes without replying, and that null goes to
     * AesCipher.decrypt unchanged.
     */
    private static String decodeReply(String s) {
        s = AesCipher.decrypt(s);
        // Logs only the decrypted length, or 0 when decryption yields null, never the content.
        AppLogger.info("Rev <<< [" + (s == null ? 0 : s.length()) + "]");

        return s;
    }
}
