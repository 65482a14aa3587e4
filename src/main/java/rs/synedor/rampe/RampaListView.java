/*
 * Shows one row per RampaPodaci record, with a direction icon, a name and an open button, and
 * sends an open command for a row's device when its button is pressed. Rows are recycled through a
 * ViewHolder kept in each view's tag. The icon depends on both type and status, so each bind sets
 * the type before the status. The adapter is also the delegate of every RpcTask it starts, so
 * server replies come back to processFinish, which shows a toast when err is nonzero.
 */
package rs.synedor.rampe;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import rs.synedor.rampe.download.AsyncResult;
import rs.synedor.rampe.download.RpcTask;

public class RampaListView extends ArrayAdapter<RampaPodaci> implements AsyncResult {

    private ArrayList<RampaPodaci> entries;
    private Activity context;

    /**
     * Holds a row's child views so a recycled row needs no new findViewById lookups; type is
     * stored so setStatus can choose the icon for the same direction.
     */
    class ViewHolder {

        ImageView imageViewType;
        TextView textViewName;
        Button buttonOtvori;
        int type = 0, status = 0;

        ViewHolder(View view) {
            imageViewType = view.findViewById(R.id.imageViewType);
            textViewName = view.findViewById(R.id.textViewName);
            buttonOtvori = view.findViewById(R.id.buttonOtvori);
        }

        public void setType(int type) {
            // Types above 27 get the exit icon and all others the enter icon, so 28 shows exit and
            // 27 shows enter.
            if (type > 27) imageViewType.setImageDrawable(context.getDrawable(R.drawable.exitblack));
            else imageViewType.setImageDrawable(context.getDrawable(R.drawable.enterblack));
            this.type = type;
        }

        public void setStatus(int status) {
            // Statuses 10, 11 and 12 enable the button and keep the black icon; any other status,
            // such as 0, disables the button and shows the red icon of the same direction.
            switch (status) {
                case 10:
                case 11:
                case 12: {
                    buttonOtvori.setEnabled(true);
                    if (type > 27)
                        imageViewType.setImageDrawable(context.getDrawable(R.drawable.exitblack));
                    else
                        imageViewType.setImageDrawable(context.getDrawable(R.drawable.enterblack));
                }
                break;
                default: {
                    buttonOtvori.setEnabled(false);
                    if (type > 27)
                        imageViewType.setImageDrawable(context.getDrawable(R.drawable.exitred));
                    else
                        imageViewType.setImageDrawable(context.getDrawable(R.drawable.enterred));
                }
            }
        }
    }

    public RampaListView(Activity context, ArrayList<RampaPodaci> entries) {
        super(context, R.layout.rampa_list_view, entries);
        this.entries = entries;
        this.context = context;
    }

    /**
     * The reply comes back later on the UI thread at processFinish, because this adapter is set as
     * the task's delegate.
     */
    private void upravljajRampom(int action, int deviceId) {
        RpcTask task = new RpcTask();
        Map<String, Object> keyValuePair = new HashMap<>();
        keyValuePair.put("action", action);
        keyValuePair.put("device_id", deviceId);
        keyValuePair.put("id_obj", MainActivity.id_obj);
        keyValuePair.put("username", MainActivity.username);
        keyValuePair.put("password", MainActivity.password);
        task.delegate = this;
        // A new RpcTask is created for each call because an AsyncTask instance can be executed
        // only once.
        task.execute(context.getResources().getString(R.string.url), keyValuePair);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag

        View rowView = convertView;
        if (convertView == null) {
            final LayoutInflater inflater = context.getLayoutInflater();
            // With a null root the attach flag has no effect, so the row is returned unattached
            // and the ListView adds it.
            rowView = inflater.inflate(R.layout.rampa_list_view, null, true);

            viewHolder = new ViewHolder(rowView);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final RampaPodaci data = entries.get(position);

        // setType must run before setStatus, because setStatus reads the stored type to pick the
        // icon.
        viewHolder.setType(data.getType());
        viewHolder.setStatus(data.getStatus());
        viewHolder.textViewName.setText(data.getName());

        // The listener is replaced on every bind, so a recycled row opens the device at its
        // current position rather than the one it was first bound to.
        viewHolder.buttonOtvori.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                upravljajRampom(MainActivity.OTVORI_RAMPU, data.getId());
            }
        });
        return rowView;
    }

    @Override
    public void processFinish(String output) {
        // If CheckResult rejects the reply, nothing more is done here.
        if(!MainActivity.CheckResult(context,context.getResources(), output)) return;

        try {
            JSONObject jsonRootObject = new JSONObject(output);
            int err = jsonRootObject.getInt("err");
            // A nonzero err such as 3 shows the failure text followed by 3.
            if (err != 0) {
                Toast.makeText(context, context.getResources().getString(R.string.action_failed_errno) + err, Toast.LENGTH_SHORT).show();
            } else {
                jsonRootObject.getInt("action");
            }
        } catch (JSONException e) {
            // Malformed JSON or a missing key is only logged, and the user sees no message.
            e.printStackTrace();
        }
    }
}
