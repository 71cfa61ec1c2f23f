/*
 * Loads the ThreadPost passed as JSON, shows its title and prefills its text, then posts the
 * trimmed text as the bulletin of the thread named by the "threadId" extra. The screen closes only
 * after the server accepts the bulletin; on failure it stays open with the text kept.
 */
package com.zalterix.chat.post;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.zalterix.amino.R;
import com.zalterix.app.NVActivity;
import com.zalterix.model.api.ApiResponse;
import com.zalterix.util.JacksonUtils;
import com.zalterix.util.NVToast;
import com.zalterix.util.http.ApiRequest;
import com.zalterix.util.http.ApiResponseListener;
import com.zalterix.util.http.ApiService;
import com.zalterix.util.http.NameValuePair;

import java.util.List;

/**
 * Writes a bulletin (extra "post", a ThreadPost) and posts it to the thread of the extra "threadId";
 * "focusWelcome" puts the cursor in the text at once. Closes once the server has it.
 */
public class ThreadPostActivity extends NVActivity {
    private EditText content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.thread_post_layout);
        // When the "post" extra yields no ThreadPost, the title and text stay empty, but posting
        // still works.
        final ThreadPost post = JacksonUtils.readAs(getStringParam("post"), ThreadPost.class);
        content = findViewById(R.id.post_content);
        if (post != null) {
            ((TextView) findViewById(R.id.post_title)).setText(post.title);
            // The extra fills the text only on first creation, so text the EditText restored after
            // recreation is not overwritten.
            if (savedInstanceState == null) content.setText(post.content);
        }
        if (getBooleanParam("focusWelcome")) content.requestFocus();
        findViewById(R.id.post_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Surrounding whitespace is trimmed before sending.
                submit(content.getText().toString().trim());
            }
        });
    }

    private void submit(String text) {
        // The thread comes from the "threadId" extra, not from the ThreadPost's own threadId.
        ApiRequest req = ApiRequest.builder().chatServer().post()
                .path("/chat/thread/" + getStringParam("threadId") + "/bulletin").param("content", text).build();
        ((ApiService) getService("api")).exec(req, new ApiResponseListener<JsonNode>(JsonNode.class) {
            @Override
            public void onFinish(ApiRequest req, JsonNode resp) {
                NVToast.makeText(ThreadPostActivity.this, R.string.post_sent, Toast.LENGTH_SHORT).show();
                // Closing happens only here, so a failed post leaves the written text in place for
                // another try.
                finish();
            }

            @Override
            public void onFail(ApiRequest req, int statusCode, List<NameValuePair> headers, String message, ApiResponse resp, Throwable t) {
                // The server's failure message is shown as a long toast, and the screen stays
                // open.
                NVToast.makeText(ThreadPostActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
