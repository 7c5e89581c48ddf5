// Stand-in for Zendesk Support's RequestUiConfig (not served): the custom fields a request screen
// is given.
package zendesk.support.request;

import java.util.ArrayList;
import java.util.List;

import zendesk.commonui.UiConfig;
import zendesk.support.CustomField;

public class RequestUiConfig implements UiConfig {

    private final List<CustomField> customFields;

    private RequestUiConfig(List<CustomField> customFields) {
        this.customFields = customFields;
    }

    @Override
    public String toString() {
        return "RequestUiConfig customFields " + customFields;
    }

    public static class Builder {

        private List<CustomField> customFields = new ArrayList<>();

        public Builder withCustomFields(List<CustomField> customFields) {
            this.customFields = new ArrayList<>(customFields);
            return this;
        }

        public UiConfig config() {
            return new RequestUiConfig(customFields);
        }
    }
}
