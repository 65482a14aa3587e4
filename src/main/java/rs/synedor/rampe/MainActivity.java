/*
 * Shows the user's barriers and keeps their statuses current. onCreate loads the saved credentials
 * and device lists, or sends the user to LoginActivity when no username is stored. While running,
 * it sends a status request every second through RpcTask with this activity as delegate.
 * processFinish then copies the returned comma-separated statuses into the entries by position and
 * refreshes the adapter. The menu either clears the credentials and recreates the activity, which
 * leads to login, or opens ChangePasswordActivity.
 */
package rs.synedor.rampe;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import rs.synedor.rampe.download.AsyncResult;
import rs.synedor.rampe.download.RpcTask;

public class MainActivity extends AppCompatActivity implements AsyncResult {
    /**
     * These are the action codes, besides the status code 1, that processFinish accepts in a
     * reply; a reply carrying one of them only refreshes the list.
     */
    public static final int OTVORI_RAMPU = 4;
    public static final int OTVORI_RAMPU_PERMANENTNO = 5;
    public static final int ZATVORI_RAMPU = 6;
    public static int device_id;
    public static int id_obj;
    public static String password;
    public static int role_id;
    public static String username;
    ListView listView;
    RampaListView listViewAdapter;
    Boolean killPeriodicUpdate = false;
    Runnable periodicUpdate;
    final Handler handler = new Handler();
    /**
     * The order matches the device id list saved at login, and processFinish relies on that order
     * to pair each status with its entry.
     */
    ArrayList<RampaPodaci> entries = new ArrayList<>();

    /**
     * Returns true for any non-empty reply without inspecting it. For null or empty it shows the
     * no-communication toast and returns false, so callers only handle the true case.
     */
    public static boolean CheckResult(Context context, Resources resources, String output) {
        if (output != null && !output.isEmpty()) {
            return true;
        }
        Toast.makeText(context, resources.getString(R.string.no_communication), Toast.LENGTH_SHORT).show();
        return false;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean onOptionsItemSelected = super.onOptionsItemSelected(menuItem);
        if (menuItem.getItemId() == R.id.logoff) {
            SharedPreferences sharedPreferences = getSharedPreferences("rs.synedor.rampe", Context.MODE_PRIVATE);
            sharedPreferences.edit().putString("username", "").apply();
            sharedPreferences.edit().putString("password", "").apply();
            // Recreating runs onCreate again, which now finds an empty username and opens
            // LoginActivity.
            recreate();
        } else if (menuItem.getItemId() == R.id.changePassword) {
            startActivity(new Intent(getApplicationContext(), ChangePasswordActivity.class));
            finish();
        }
        return onOptionsItemSelected;
    }

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_main);
        SharedPreferences sharedPreferences = getSharedPreferences("rs.synedor.rampe", Context.MODE_PRIVATE);
        username = sharedPreferences.getString("username", "");
        password = sharedPreferences.getString("password", "");
        role_id = sharedPreferences.getInt("role_id", 10);
        id_obj = sharedPreferences.getInt("id_obj", 0);
        if (username.isEmpty()) {
            startActivity(new Intent(getApplicationContext(), LoginActivity.class));
            finish();
            return;
        }
        inicijalizujRampe(sharedPreferences);
        // Polls the barrier statuses every second until the activity is destroyed
        this.periodicUpdate = new Runnable() {
            public void run() {
                MainActivity.this.assertConnection();
                // The flag is set in onDestroy. It stops a run already in progress from posting
                // again after removeCallbacks has cleared the queued one.
                if (!MainActivity.this.killPeriodicUpdate) {
                    handler.postDelayed(MainActivity.this.periodicUpdate, 1000);
                }
            }
        };
        // The first run sends a request at once and schedules the next one 1000 ms later.
        this.periodicUpdate.run();
        this.listView = findViewById(R.id.listViewRampe);
        this.listViewAdapter = new RampaListView(this, this.entries);
        this.listView.setAdapter(this.listViewAdapter);
    }

    private void inicijalizujRampe(SharedPreferences sharedPreferences) {
        String deviceIds = sharedPreferences.getString("device_ids", "");
        if (deviceIds != null && !deviceIds.isEmpty()) {
            String[] ids = deviceIds.split(",");
            String[] names = sharedPreferences.getString("device_names", "").split(",");
            String[] types = sharedPreferences.getString("device_types", "").split(",");
            // Names and types are indexed by the id position, so the three saved lists must have
            // equal counts. For ids "3,7", names "A,B" and types "1,2", this adds two entries with
            // ids 3 and 7, both starting at status 0.
            for (int i = 0; i < ids.length; i++) {
                this.entries.add(new RampaPodaci(Integer.parseInt(ids[i]), names[i], 0, Integer.parseInt(types[i])));
            }
        }
    }

    private void assertConnection() {
        RpcTask rpcTask = new RpcTask();
        HashMap hashMap = new HashMap();
        hashMap.put("action", 1);
        hashMap.put("username", username);
        hashMap.put("password", password);
        rpcTask.delegate = this;
        rpcTask.execute(getResources().getString(R.string.url), hashMap);
    }

    protected void onDestroy() {
        this.killPeriodicUpdate = true;
        this.handler.removeCallbacks(this.periodicUpdate);
        super.onDestroy();
    }

    public void processFinish(String output) {
        if (CheckResult(getApplicationContext(), getResources(), output)) {
            try {
                JSONObject response = new JSONObject(output);
                // A nonzero error code is dropped silently here, so a failed poll leaves the
                // previous statuses shown.
                if (response.getInt("err") != 0) {
                    return;
                }
                int action = response.getInt("action");
                if (action != 1) {
                    if (!(action == OTVORI_RAMPU || action == OTVORI_RAMPU_PERMANENTNO || action == ZATVORI_RAMPU)) {
                        Toast.makeText(getApplicationContext(), "Nepodržana akcija!", Toast.LENGTH_SHORT).show();
                    } else {
                        this.listViewAdapter.notifyDataSetChanged();
                    }
                } else if (this.entries.size() != 0) {
                    String[] statuses = response.getString("statuses").split(",");
                    for (int i = 0; i < statuses.length; i++) {
                        // Statuses beyond the entry count are ignored, and entries without a
                        // status keep their old value. For statuses "1,0" and three entries,
                        // entries 0 and 1 get 1 and 0, and entry 2 is unchanged.
                        if (i < this.entries.size()) {
                            this.entries.get(i).setStatus(Integer.parseInt(statuses[i]));
                        }
                    }
                    this.listViewAdapter.notifyDataSetChanged();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
