/*
 * Holds the server's definition number and key as an immutable pair. DeployableFile.mergeFrom
 * compares only the number, and toString joins the two as number/key, for example 7/abc.
 */
package files;

/** The server's id of a file definition: a number and a key. */
public final class FileDefinitionId {
    private final long definitionNumber;
    private final String definitionKey;

    public FileDefinitionId(long definitionNumber, String definitionKey) {
        this.definitionNumber = definitionNumber;
        this.definitionKey = definitionKey;
    }

    public long getDefinitionNumber() {
        return definitionNumber;
    }

    public String getDefinitionKey() {
        return definitionKey;
    }

    @Override
    public String toString() {
        return definitionNumber + "/" + definitionKey;
    }
}
