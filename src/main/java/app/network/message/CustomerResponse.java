/*
 * Decodes customer response 0x0017 as a boolean, two strings, two ints, then a CustomerType and a
 * CustomerBillDataType, each read in turn from the same queue. The fields keep their initial
 * defaults until readPayload runs, and then each one is replaced.
 */
package app.network.message;

import app.network.error.MessageParseException;
import com.quanenor.terminal.types.CustomerBillDataType;
import com.quanenor.terminal.types.CustomerType;
import com.quanenor.terminal.util.ByteQueue;

public class CustomerResponse extends MessageCodec {

    public boolean active = false;
    public String name;
    public String address;
    public int points = 0;
    public int rank = 0;
    /**
     * Replaced by the parsed value, so these defaults only show before readPayload runs.
     */
    public CustomerType customer = new CustomerType();
    /**
     * Like customer, this is a placeholder until readPayload assigns the parsed bill data.
     */
    public CustomerBillDataType billData = new CustomerBillDataType();

    public CustomerResponse() {
        super.messageId = 0x0017;
    }

    @Override
    public void readPayload(ByteQueue arg) throws MessageParseException {
        active = readBoolean(arg);
        name = readString(arg);
        address = readString(arg);
        points = readInt(arg);
        rank = readInt(arg);
        // The returned objects replace the field references rather than filling in the default
        // objects.
        customer = readCustomer(arg);
        billData = readCustomerBill(arg);
    }
}
