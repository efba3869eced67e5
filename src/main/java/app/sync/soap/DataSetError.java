/*
 * Holds one data set's sync outcome: name, status text, id and optional error message; status
 * "ok", in any case, gives result code 1, anything else, including null, gives 2.
 */
package app.sync.soap;

public class DataSetError
{
    public static String okStatus;
    public String name;
    public String status;
    public int id;
    public String errorMessage;
    
    static {
        DataSetError.okStatus = "ok";
    }
    
    public int getResultCode() {
        return DataSetError.okStatus.equalsIgnoreCase(this.status) ? 1 : 2;
    }
    
    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer();
        sb.append(this.name);
        sb.append(" " + this.status);
        if (this.errorMessage != null) {
            sb.append(" DSSyncError: " + this.errorMessage);
        }
        return sb.toString();
    }
}
