/*
 * One immutable entry of the payment type list: a name, an integer id and a remark, all fixed at
 * construction.
 */
package sdk.pay.model;

/**
 * 支付方式列表中的一项
 */
public class PayTypeModel {
    private final String typeName;
    private final int typeId;
    private final String remark;

    public PayTypeModel(String typeName, int typeId, String remark) {
        this.typeName = typeName;
        this.typeId = typeId;
        this.remark = remark;
    }

    public String getTypeName() {
        return typeName;
    }

    public int getTypeId() {
        return typeId;
    }

    public String getRemark() {
        return remark;
    }
}
