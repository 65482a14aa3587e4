/*
 * Signs a user in. OK sends the typed username and password with action code 0, and this activity,
 * as the task's delegate, receives the reply in processFinish. On a zero error code it saves the
 * credentials with the object id, role id and comma-separated device id, name and type lists into
 * the preferences file that MainActivity.onCreate reads, then opens MainActivity and finishes. A
 * nonzero code leaves the user here with a not-found toast.
 */
package rs.synedor.rampe;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import rs.synedor.rampe.download.AsyncResult;
import rs.synedor.rampe.download.RpcTask;

public class LoginActivity extends AppCompatActivity implements AsyncResult {
    EditText editTextPassword;
    EditText editTextUsername;

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_login);
        this.editTextUsername = findViewById(R.id.editTextUsername);
        this.editTextPassword = findViewById(R.id.editTextPassword);
        findViewById(R.id.buttonOk).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                RpcTask rpcTask = new RpcTask();
                HashMap hashMap = new HashMap();
                hashMap.put("action", 0);
                hashMap.put("username", LoginActivity.this.editTextUsername.getText().toString());
                hashMap.put("password", LoginActivity.this.editTextPassword.getText().toString());
                // Because the activity itself is the delegate, every login reply arrives in
                // processFinish below.
                rpcTask.delegate = LoginActivity.this;
                rpcTask.execute(LoginActivity.this.getResources().getString(R.string.url), hashMap);
            }
        });
    }

    private void exitActivity() {
        startActivity(new Intent(getApplicationContext(), MainActivity.class));
        finish();
    }

    public void processFinish(String output) {
        if (MainActivity.CheckResult(getApplicationContext(), getResources(), output)) {
            try {
                JSONObject response = new JSONObject(output);
                if (response.getInt("err") != 0) {
                    Toast.makeText(getApplicationContext(), "Korisnik nije nađen!", Toast.LENGTH_SHORT).show();
                    return;
                }
                SharedPreferences sharedPreferences = getSharedPreferences("rs.synedor.rampe", Context.MODE_PRIVATE);
                // The fields are read again when the reply arrives, so what is stored is their
                // content at that moment, not their content when the request was sent.
                sharedPreferences.edit().putString("username", this.editTextUsername.getText().toString()).apply();
                sharedPreferences.edit().putString("password", this.editTextPassword.getText().toString()).apply();
                sharedPreferences.edit().putInt("id_obj", response.getInt("id_obj")).apply();
                sharedPreferences.edit().putInt("role_id", response.getInt("role_id")).apply();
                // The server keys devices_id, devices_name and devices_type are saved under
                // device_ids, device_names and device_types, which MainActivity.inicijalizujRampe
                // reads and splits on commas. A missing key throws JSONException, which skips the
                // remaining saves and the move to MainActivity.
                sharedPreferences.edit().putString("device_ids", response.getString("devices_id")).apply();
                sharedPreferences.edit().putString("device_names", response.getString("devices_name")).apply();
                sharedPreferences.edit().putString("device_types", response.getString("devices_type")).apply();
                exitActivity();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
