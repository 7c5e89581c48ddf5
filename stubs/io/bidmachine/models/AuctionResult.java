// Stand-in for the BidMachine SDK's AuctionResult (not served): the id and price of a won auction.
package io.bidmachine.models;

public class AuctionResult {

    private final String id;
    private final double price;

    public AuctionResult(String id, double price) {
        this.id = id;
        this.price = price;
    }

    public String getId() {
        return id;
    }

    public double getPrice() {
        return price;
    }
}
