/*
 * Plain holder for one courier offer, filled field by field through its setters. The numeric cost
 * and payment amount can only be written here, while the id, name, estimate and the two text forms
 * can also be read back.
 */
package A3;

/**
 * One courier offer from the server's shipping costs answer.
 */
public class Courier {
    private String id;
    private String name;
    /**
     * Amount as a whole number. Its display form is kept apart in costText and is set separately,
     * so the two can disagree if only one is updated.
     */
    private int cost;
    private String costText;
    private String estimate;
    /**
     * Numeric amount paired with paymentAmountText. As with cost, nothing here derives one from
     * the other.
     */
    private int paymentAmount;
    private String paymentAmountText;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCost(int cost) {
        this.cost = cost;
    }

    public String getCostText() {
        return costText;
    }

    public void setCostText(String costText) {
        this.costText = costText;
    }

    public String getEstimate() {
        return estimate;
    }

    public void setEstimate(String estimate) {
        this.estimate = estimate;
    }

    public void setPaymentAmount(int paymentAmount) {
        this.paymentAmount = paymentAmount;
    }

    public String getPaymentAmountText() {
        return paymentAmountText;
    }

    public void setPaymentAmountText(String paymentAmountText) {
        this.paymentAmountText = paymentAmountText;
    }
}
