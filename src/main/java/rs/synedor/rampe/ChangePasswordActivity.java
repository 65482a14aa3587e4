/*
 * Lets a signed-in user replace their password. The OK button checks the three fields locally,
 * then sends the current and new password to the server URL through an RpcTask whose delegate
 * handles the reply. On a zero error code the stored credentials are blanked and control returns
 * to MainActivity, which finds no username and sends the user to LoginActivity to sign in again.
 * Cancel returns to MainActivity without touching stored data.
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

public class ChangePasswordActivity extends AppCompatActivity {
    EditText editTextCurrentPassword;
    EditText editTextNewPassword;
    EditText editTextRepeatPassword;

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_change_password);
        this.editTextCurrentPassword = findViewById(R.id.editTextCurrentPassword);
        this.editTextNewPassword = findViewById(R.id.editTextNewPassword);
        this.editTextRepeatPassword = findViewById(R.id.editTextRepeatPassword);
        findViewById(R.id.buttonOk).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ChangePasswordActivity.this.changePassword();
            }
        });
        findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ChangePasswordActivity.this.goBack();
            }
        });
    }

    private void changePassword() {
        String currentPassword = this.editTextCurrentPassword.getText().toString();
        String newPassword = this.editTextNewPassword.getText().toString();
        String repeatPassword = this.editTextRepeatPassword.getText().toString();
        // Emptiness is checked before the match, so an empty new password is rejected with the
        // empty-password message even when the repeat field is also empty and the two match.
        if (currentPassword.isEmpty() || newPassword.isEmpty()) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.not_empty_password), Toast.LENGTH_SHORT).show();
        } else if (!newPassword.equals(repeatPassword)) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.passwords_dont_match), Toast.LENGTH_SHORT).show();
        } else {
            RpcTask rpcTask = new RpcTask();
            HashMap hashMap = new HashMap();
            // The request carries action code 18 with the current password under "password" and
            // the new one under "param"; this screen sends no username.
            hashMap.put("action", 18);
            hashMap.put("password", currentPassword);
            hashMap.put("param", newPassword);
            rpcTask.delegate = new AsyncResult() {
                public void processFinish(String output) {
                    // CheckResult has already shown a no-communication toast for a null or empty
                    // reply; a reply that is not valid JSON or lacks "err" only logs the stack
                    // trace and leaves the user on this screen.
                    if (MainActivity.CheckResult(ChangePasswordActivity.this.getApplicationContext(), ChangePasswordActivity.this.getResources(), output)) {
                        try {
                            int err = new JSONObject(output).getInt("err");
                            if (err != 0) {
                                Toast.makeText(ChangePasswordActivity.this.getApplicationContext(), "Lozinka nije promenjena, serverska greška br. " + err, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            Toast.makeText(ChangePasswordActivity.this.getApplicationContext(), "Lozinka je uspešno promenjena!", Toast.LENGTH_SHORT).show();
                            ChangePasswordActivity.this.logOff();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            rpcTask.execute(getResources().getString(R.string.url), hashMap);
        }
    }

    private void goBack() {
        startActivity(new Intent(getApplicationContext(), MainActivity.class));
        finish();
    }

    private void logOff() {
        SharedPreferences sharedPreferences = getSharedPreferences("rs.synedor.rampe", Context.MODE_PRIVATE);
        // Blanking the username is what makes MainActivity.onCreate redirect to LoginActivity;
        // other saved keys such as the device lists are left in place until the next login
        // overwrites them.
        sharedPreferences.edit().putString("username", "").apply();
        sharedPreferences.edit().putString("password", "").apply();
        goBack();
    }
}
