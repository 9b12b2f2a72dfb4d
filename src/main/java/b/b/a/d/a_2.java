package b.b.a.d;

import b.b.a.b.JsonReaderInternalAccess;
import b.b.a.b.a.JsonTreeReader;

/**
 * Lets a JsonTreeReader or a streaming reader turn a pending object name into a string value
 * token.
 */
final class a_2 extends JsonReaderInternalAccess {

    @Override
    public void promoteNameToValue(JsonReader reader) {
        // A tree reader promotes its pending name itself
        if (reader instanceof JsonTreeReader) {
            JsonTreeReader nameReader = (JsonTreeReader) reader;
            nameReader.promoteNameToValue();
            return;
        }

        int currentToken = reader.peeked;
        // A zero peeked value is filled by doPeek first, so the mapping below always sees a real
        // token.
        if (currentToken == 0) {
            currentToken = reader.doPeek();
        }

        // Turn the peeked name token into the matching string value token
        int newTokenType;
        if (currentToken == 13) {
            newTokenType = 9;
        } else if (currentToken == 12) {
            newTokenType = 8;
        } else if (currentToken == 14) {
            newTokenType = 10;
        } else {
            // Any token other than the three name kinds is rejected, with position and path in the
            // message.
            throw new IllegalStateException("Expected a name but was " +
                    reader.peek() + "  at line "
                    + reader.getLineNumber() + " column " + reader.getColumnNumber()
                    + " path " + reader.getPath()
            );
        }

        reader.peeked = newTokenType;
    }
}
