// Stand-in for Zendesk Support's RequestListActivity (not served): a plain screen that prints and
// shows the configurations (with their custom fields) it was started with.
package zendesk.support.requestlist;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import zendesk.commonui.UiConfig;

public class RequestListActivity extends Activity {

    private static final String EXTRA_UI_CONFIGS = "ui_configs";

    public static Builder builder() {
        return new Builder();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String text = "Zendesk request-list " + getIntent().getSerializableExtra(EXTRA_UI_CONFIGS);
        System.out.println(text);
        TextView view = new TextView(this);
        view.setText(text);
        setContentView(view);
    }

    public static class Builder {

        public void show(Activity activity, UiConfig... configs) {
            activity.startActivity(new Intent(activity, RequestListActivity.class)
                    .putExtra(EXTRA_UI_CONFIGS, new ArrayList<>(Arrays.asList(configs))));
        }
    }
}
