/*
 * Runs a prepaid-card top-up screen: the user picks an amount of 30, 50 or 100, enters a card
 * number and password, and confirms. initView finds the views, wires the listeners and preselects
 * the amount from the "fee" intent extra, then initData fills the notice text. The OK button runs
 * check, then confirm, which shows the chosen amount and calls recharge once the user continues.
 * recharge sends the request through AcountData behind a progress dialog that cannot be cancelled.
 * On success it notifies the EventBus and closes; back and cancel both ask before finishing.
 */
package cn.com.bravono.taxi.three.activity;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.bravono.taxi.BaseActivity;
import cn.com.bravono.taxi.common.Callback;
import cn.com.bravono.taxi.common.ETException;
import cn.com.bravono.taxi.common.LoadCallback;
import cn.com.bravono.taxi.common.Window;
import cn.com.bravono.taxi.custom.ProgressDialog;
import cn.com.bravono.taxi.datas.AcountData;
import cn.com.bravono.taxi.eventbus.EventBus;
import cn.com.bravono.taxi.util.BehaviorUtil;
import cn.com.bravono.taxi.util.Util;
import cn.garviria.driver.R;

public class RechargeActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener,
        View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    EditText etNumber;

    EditText etPwd;

    CheckBox cbTogglePwd;

    RadioGroup rdValues;

    /**
     * 确认充值按钮
     */
    TextView btnOk;

    /**
     * 取消充值按钮
     */
    TextView btnCancel;
    TextView notice;// 充值提示

    /**
     * Separator placed between groups by Util.formatText; the watchers and recharge strip a
     * literal single space, so if this value changes, those replace calls must change too or old
     * separators will pile up.
     */
    final String fill = " ";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recharge);
        // initView must run first because initData writes to notice, which initView assigns last.
        initView();
        initData();
    }

    private void initData() {
        notice.setText(R.string.recharge_lable_top1);
        SpannableString ss = new SpannableString(getString(R.string.recharge_lable_top2));
        ss.setSpan(new ForegroundColorSpan(Color.RED), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);// 设置textview部分标记语颜色为红色
        notice.append(ss);
    }

    private void initView() {
        rdValues = (RadioGroup) findViewById(R.id.recharge_radiogroup);
        rdValues.setOnCheckedChangeListener(this);
        // A missing extra gives 0, which setFee treats like 30; any value other than 0, 30, 50 or
        // 100 leaves the selection as the layout set it.
        setFee(getIntent().getIntExtra("fee", 0));
        etNumber = (EditText) findViewById(R.id.recharge_number);
        etNumber.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(s)) {
                    // The watcher is removed while setText runs so the rewrite does not call
                    // afterTextChanged again and loop; it is added back afterwards.
                    etNumber.removeTextChangedListener(this);
                    // Old separators are removed first so Util.formatText always starts from the
                    // bare characters and regroups them from scratch.
                    String content = s.toString().replace(" ", "");
                    etNumber.setText(Util.formatText(content, fill, 3, 4, 4, 4));
                    // setText moves the cursor, so it is put back at the end; an edit made in the
                    // middle therefore leaves the cursor at the end.
                    etNumber.setSelection(etNumber.length());
                    etNumber.addTextChangedListener(this);
                }
            }
        });
        etPwd = (EditText) findViewById(R.id.recharge_pwd);
        etPwd.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(s)) {
                    // The password field uses the same remove, rewrite and re-add sequence and the
                    // same grouping as the card number.
                    etPwd.removeTextChangedListener(this);
                    String content = s.toString().replace(" ", "");
                    etPwd.setText(Util.formatText(content, fill, 3, 4, 4, 4));
                    etPwd.setSelection(etPwd.length());
                    etPwd.addTextChangedListener(this);
                }
            }
        });

        btnOk = (TextView) findViewById(R.id.recharge_ok);
        btnOk.setOnClickListener(this);

        btnCancel = (TextView) findViewById(R.id.recharge_cancel);
        btnCancel.setOnClickListener(this);

        cbTogglePwd = (CheckBox) findViewById(R.id.toggle_pwd);
        cbTogglePwd.setOnCheckedChangeListener(this);

        notice = (TextView) findViewById(R.id.recharge_desc);
    }

    /**
     * A checked box masks the password and an unchecked box shows it in bold, so check() reveals a
     * bad password by unchecking. The typeface is set after the input type, and the cursor is
     * moved back to the end.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            etPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            etPwd.setTypeface(Typeface.DEFAULT);
        }
        else {
            etPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            etPwd.setTypeface(Typeface.DEFAULT_BOLD);
        }
        etPwd.setSelection(etPwd.length());
    }

    @Override
    public void onClick(View v) {
        // Buttons are matched by identity, and each one logs its own action code before it acts.
        if (v == btnOk) {
            BehaviorUtil.putAction(12001);
            if (check()) {
                confirm();
            }
        }
        else if (v == btnCancel) {
            BehaviorUtil.putAction(12002);
            cancel();
        }
    }

    private void confirm() {
        // The selected amount is shown before sending because a wrong amount can make the card
        // unusable. recharge runs only if the user picks "继续充值".
        SpannableStringBuilder sb = new SpannableStringBuilder("请注意正确选择充值卡面额，以免造成充值卡报废\r\n当前选择充值卡面额为:");
        SpannableString ss = new SpannableString(getFee() + "元");
        ss.setSpan(new RelativeSizeSpan(1.2f), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);// 设置textview部分标记语大小为原来的1.2倍
        ss.setSpan(new ForegroundColorSpan(Color.RED), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);// 设置textview部分标记语颜色为红色
        sb.append(ss);
        Window.confirm(self, sb, "继续充值", "返回修改", new Callback<Object>() {
            @Override
            public void handle(Object t) {
                recharge();
            }
        }, null);
    }

    /**
     * Checks the displayed text, separators included, and rejects a field that is empty or one
     * character long. Only the first bad field is reported, with the card number checked before
     * the password. The bad field is focused, shaken and fully selected. Returns true only when
     * both fields have at least two characters.
     */
    private boolean check() {
        View errorView = null;
        String errorMsg = null;
        String number = etNumber.getText().toString();
        String pwd = etPwd.getText().toString();
        if (TextUtils.isEmpty(number) || number.length() < 2) {
            errorView = etNumber;
            errorMsg = "卡号格式不正确";
        }
        else if (TextUtils.isEmpty(pwd) || pwd.length() < 2) {
            errorView = etPwd;
            errorMsg = "密码格式不正确";
        }
        if (errorView != null) {
            Toast.makeText(self, errorMsg, Toast.LENGTH_SHORT).show();
            errorView.requestFocus();
            errorView.startAnimation(AnimationUtils.loadAnimation(self, R.anim.shake));
            // Both possible error views are EditText, so this branch always runs when there is an
            // error.
            if (errorView instanceof EditText) {
                ((EditText) errorView).selectAll();
            }
            if (errorView == etPwd) {
                cbTogglePwd.setChecked(false);
            }
            return false;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        cancel();
    }

    private void cancel() {
        Window.confirm(self, "确定取消购买?", new Callback<Object>() {
            @Override
            public void handle(Object t) {
                finish();
            }
        });
    }

    /**
     * The progress dialog cannot be cancelled, so the user cannot act until complete() dismisses
     * it. Separators are stripped so the request carries only the entered characters.
     */
    private void recharge() {
        final ProgressDialog pd = new ProgressDialog(self);
        pd.setTitle(R.string.dialog_title);
        pd.setMessage("操作进行中，请稍后...");
        pd.setCancelable(false);
        pd.show();
        String number = etNumber.getText().toString().replace(" ", "");
        String pwd = etPwd.getText().toString().replace(" ", "");
        int fee = getFee();
        new AcountData().prepaidCardRecharge(number, pwd, fee, 60000L, new LoadCallback<AcountData.PaymentStatus>() {

            @Override
            public void complete() {
                super.complete();
                pd.dismiss();
            }

            @Override
            public void error(Throwable t) {
                // An ETException shows its own message; any other failure shows the
                // network-timeout text.
                super.error(t);
                if (t instanceof ETException)
                    Window.alert(self, t.getMessage());
                else
                    Window.alert(self, getString(R.string.error_net_timeout));
            }

            @Override
            public void handle(final AcountData.PaymentStatus status) {
                String msg = null;
                // A null status counts as failure. Only timeout and success have their own
                // messages; every other value gets the network-problem message.
                switch (status == null ? AcountData.PaymentStatus.failure : status) {
                    case timeout:
                        msg = getString(R.string.error_net_timeout);
                        break;
                    case success:
                        msg = "购买成功";
                        break;
                    default:
                        msg = "购买失败，可能是网络问题";
                        break;
                }
                Window.confirm(self, msg, new Callback<Object>() {

                    @Override
                    public void handle(Object t) {
                        // Only success notifies observers and closes the screen; after any other
                        // result the form stays open for another try.
                        if (status == AcountData.PaymentStatus.success) {
                            EventBus.getInstance().notifyObservers("taxi_realtime_state_change");
                            finish();
                        }
                    }
                });
            }
        });
    }

    /**
     * Empty because the amount is read on demand through getFee when confirming and sending.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

    }

    /**
     * Maps the checked radio button to its amount, so the 50 button gives 50, shown in confirm as
     * "50元". No selection or an unknown id gives 0.
     */
    private int getFee() {
        int fee = 0;
        switch (rdValues.getCheckedRadioButtonId()) {
            case R.id.recharge_radio_30:
                fee = 30;
                break;
            case R.id.recharge_radio_50:
                fee = 50;
                break;
            case R.id.recharge_radio_100:
                fee = 100;
                break;
        }
        return fee;
    }

    private void setFee(int fee) {
        switch (fee) {
            // 0 is the default for a missing intent extra, so it selects the 30 button just as 30
            // does.
            case 0:
            case 30:
                rdValues.check(R.id.recharge_radio_30);
                break;
            case 50:
                rdValues.check(R.id.recharge_radio_50);
                break;
            case 100:
                rdValues.check(R.id.recharge_radio_100);
                break;
        }
    }
}
