/*
 * Splits a response string into four four-character fields and a payload, and records whether the
 * split succeeded. getResponseCode turns the code text into a TCOResponseCode, and toString joins
 * the parts again.
 */
package kr.telvimex.hcecard.request;

import kr.telvimex.hcecard.Const.TCOResponseCode;
import kr.telvimex.tcohce.Util.AppLogger;

public final class TCOResponse {
    private String header = "";
    private String sequence = "";
    private String reserved = "";
    private String responseCodeText = "";

    private String payload = "";

    private boolean valid = false;

    public TCOResponse(String response) {
        if(response == null) {
            AppLogger.error("null이 리턴되었습니다.");

            this.valid = false;
            return;
        }

        try {
            // Input shorter than 16 characters throws and leaves valid false, but fields assigned
            // before the failure keep their values. For example "ABCD1234" sets header and
            // sequence and then fails at reserved.
            this.header = response.substring(0, 4);
            this.sequence = response.substring(4, 8);
            this.reserved = response.substring(8, 12);
            this.responseCodeText = response.substring(12, 16);

            this.payload = response.substring(16);

            this.valid = true;
        } catch (Exception ex) {
            AppLogger.error(ex, "알맞지 않은 전문");

            this.valid = false;
        }
    }

    public final String getPayload() { return this.payload; }
    public final TCOResponseCode getResponseCode() {
        // Four codes are matched by value. Any other text is looked up with valueOf, which
        // succeeds only if a constant has exactly that name, and otherwise falls back to C1111. An
        // invalid response has empty code text, so it also ends up as C1111.
        if(responseCodeText.equals("0000"))
            return TCOResponseCode.C0000;
        if(responseCodeText.equals("0001"))
            return TCOResponseCode.C0001;
        if(responseCodeText.equals("1111"))
            return TCOResponseCode.C1111;
        if(responseCodeText.equals("2222"))
            return TCOResponseCode.C2222;

        try {
            return TCOResponseCode.valueOf(responseCodeText);
        } catch (Exception ex) {
            AppLogger.error(ex, "Unknown Response Code");
            return TCOResponseCode.C1111;
        }
    }

    public final boolean isValid() { return this.valid; }

    @Override
    public final String toString() {
        // For a null input every part is still empty, so the result is an empty string.
        return header + sequence + reserved + responseCodeText + payload;
    }
}
