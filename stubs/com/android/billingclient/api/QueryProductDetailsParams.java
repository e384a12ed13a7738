/* Stand-in for Google Play Billing (com.android.billingclient:billing), which needs the Play Store: only the members the game calls. */
package com.android.billingclient.api;

import java.util.List;

public class QueryProductDetailsParams {
    final List<Product> products;

    private QueryProductDetailsParams(List<Product> products) { this.products = products; }

    public static Builder newBuilder() { return new Builder(); }

    public static class Builder {
        private List<Product> products;

        public Builder setProductList(List<Product> list) {
            products = list;
            return this;
        }

        public QueryProductDetailsParams build() { return new QueryProductDetailsParams(products); }
    }

    public static class Product {
        final String id;

        private Product(String id) { this.id = id; }

        public static Builder newBuilder() { return new Builder(); }

        public static class Builder {
            private String id;

            public Builder setProductId(String id) {
                this.id = id;
                return this;
            }

            /**
             * The type is ignored in this stub, though Play Billing uses it to tell in-app
             * products from subscriptions.
             */
            public Builder setProductType(String type) { return this; }

            public Product build() { return new Product(id); }
        }
    }
}
