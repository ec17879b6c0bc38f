package com.solrator.identityGuard.mobilesc.sdk.credential;

/**
 * Simple parser for BER-TLV formatted data.
 */
public class BerTlvParser {
    /**
     * BER-TLV tag.
     */
    private int tag;
    /**
     * BER-TLV data value array.
     */
    private byte[] data;
    /**
     * BER-TLV unprocessed data.
     */
    private byte[] unusedData;
    /**
     * Tag value length in bytes.
     */
    private int tagDataLength;
    /**
     * Tag length length.
     */
    private int tagLengthLength;

    /**
     * Basic constructor.
     *
     * @param buf data buffer
     * @throws Exception on error
     */
    public BerTlvParser(byte[] buf) throws Exception {
        // Basic parser:  looping, while parsing data we set a switch value in the loop so that the
        //                next iteration knows how to process
        final int BER_TAG_2 = 1;
        final int BER_DETECT_TAG_TYPE = 0;

        final int BER_DETECT_LENGTH_TYPE = 2;

        final int BER_LENGTH_NB = 3;
        final int BER_LENGTH = 4;
        // One pass decodes only the first TLV; bytes after its value are copied to unusedData so a
        // caller can parse the next one. An empty buffer leaves tag 0 and data and unusedData
        // null.
        int state = BER_DETECT_TAG_TYPE;
        int i = 0;
        int j = 0;

        // index through and process each byte in the buffer
        for (byte currentByte : buf) {
            switch (state) {
                case BER_DETECT_TAG_TYPE:
                    // we are at the first byte of the buffer, indicating the tag
                    // obtain the tag (sign-extended)
                    tag = currentByte;
                    // test if we have a 2 byte tag
                    if ((tag & 0x1F) == 0x1F) {
                        // two byte tag:  next byte specifies type
                        state = BER_TAG_2;
                    } else {
                        // one byte tag:  next byte will be length type
                        state = BER_DETECT_LENGTH_TYPE;
                    }
                    break;
                case BER_TAG_2:
                    // process the second tag byte, its high order bit must be 0
                    tag = (tag << 8) | (currentByte & 0x000000FF);
                    // A set high bit would mean more tag bytes follow, which this parser does not
                    // handle. A value below 0x1F would have fit in a one-byte tag.
                    if (((tag & 0x00000080) != 0) || ((tag & 0x000000FF) < 0x1F)) {
                        throw new Exception("Invalid 2 byte BER-TLV tag found.");
                    }
                    state = BER_DETECT_LENGTH_TYPE;
                    break;
                case BER_DETECT_LENGTH_TYPE:
                    // first byte of the length, detect if simple or multibyte length length
                    if ((currentByte & 0x80) != 0) {
                        // mulitbyte length of length
                        tagDataLength = 0;
                        // The low seven bits count the length bytes that follow, so 0x82 0x01 0x00
                        // gives a length of 256.
                        tagLengthLength = currentByte & 0x7F;
                        if (tagLengthLength == 0) {
                            // invalid data
                            throw new Exception("Invalid Data: Length of length is 0.");
                        }
                        // next loop
                        state = BER_LENGTH_NB;
                    } else {
                        // simple single byte length, initialize the data array to read in the value bytes
                        tagDataLength = currentByte;
                        // i is the index of the length byte, so buf.length - i - 1 bytes remain
                        // after it; too large a length throws before anything is allocated.
                        if (tagDataLength > buf.length - i - 1) {
                            throw new Exception("Invalid Data: Length exceeds available data.");
                        }
                        data = new byte[tagDataLength];
                        // initialize the unused
                        unusedData = new byte[buf.length - i - 1 - tagDataLength];
                        state = BER_LENGTH;
                    }
                    break;
                case BER_LENGTH_NB:
                    // accumulate the multibyte length
                    if (tagDataLength > ((buf.length - i - 1) >> 8)) {
                        throw new Exception("Invalid Data: Length exceeds available data.");
                    }
                    tagDataLength = ((tagDataLength << 8)) | (0x000000FF & currentByte);
                    // tagLengthLength counts down, and the arrays are sized only after the last
                    // length byte.
                    if (tagLengthLength == 1) {
                        if (tagDataLength > buf.length - i - 1) {
                            throw new Exception("Invalid Data: Length exceeds available data.");
                        }
                        // we have read the length, lets initialize the data array to read in the value bytes
                        data = new byte[tagDataLength];

                        // initialize the unused
                        unusedData = new byte[buf.length - i - 1 - tagDataLength];
                        state = BER_LENGTH;
                    } else {
                        tagLengthLength--;
                    }
                    break;
                case BER_LENGTH:
                    // value bytes
                    if (j < tagDataLength) {
                        data[j++] = currentByte;
                    } else {
                        unusedData[j++ - tagDataLength] = currentByte;
                    }
                    break;
                default:
                    // Reached only if state holds a value other than the constants above.
                    throw new Exception("Invalid BER-TLV parser state.");
            }
            // next loop
            i++;
        }
        // end loop
    }

    /**
     * Getter for the tag
     *
     * @return tag
     */
    public int getTag() {
        return tag;
    }

    /**
     * Getter for the data block
     *
     * @return data bytes
     */
    public byte[] getData() {
        return data;
    }

    /**
     * Getter for the unused portion of the original byte array after processing.
     *
     * @return unused bytes
     */
    public byte[] getUnusedData() {
        return unusedData;
    }
}
// end class definition
