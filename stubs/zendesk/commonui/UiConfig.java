// Stand-in for Zendesk's UiConfig (not served): a screen configuration handed to a Zendesk screen.
package zendesk.commonui;

import java.io.Serializable;

public interface UiConfig extends Serializable {
}
