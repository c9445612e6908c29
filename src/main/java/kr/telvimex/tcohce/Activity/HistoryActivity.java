/*
 * Shows the card's transaction logs: onCreate fetches the list from CardService and either shows
 * it in a ListView or, when it is empty, hides the list and title and shows a no-data message.
 * LogAdapter renders each log into a row and reuses inflated rows through a ViewHolder kept in the
 * view's tag. For each row the trade type code picks both a text color and a label, amount and
 * balance get digit grouping, and date and time are joined into one string.
 */
package kr.telvimex.tcohce.Activity;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;

import kr.telvimex.tcohce.Model.TCOAppCardLog;
import kr.telvimex.tcohce.Model.TCOHCEMessage;
import com.garmetro.map.R;
import kr.telvimex.tcohce.Service.CardService;

public class HistoryActivity extends AppCompatActivity {
    private Activity            activity;
    /**
     * Set once in onCreate from CardService; the size check below needs a non-null list.
     */
    private ArrayList<TCOAppCardLog> logs;

    private ListView    listView;
    private TextView    txtNonData;
    private TextView    txtTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        Toolbar toolbar = findViewById(R.id.toolbar);

        toolbar.setTitle("교통카드 사용내역");
        setSupportActionBar(toolbar);

        activity = this;

        listView    = findViewById(R.id.card_log);
        txtNonData  = findViewById(R.id.txt_non);
        txtTitle    = findViewById(R.id.txt_info);

        logs = CardService.getHistory(activity);

        // An empty list never gets an adapter, so the ListView stays without one while hidden.
        if(logs.size() == 0) {
            listView.setVisibility(View.GONE);
            txtTitle.setVisibility(View.GONE);
            txtNonData.setVisibility(View.VISIBLE);
        }
        else {
            LogAdapter logAdapter = new LogAdapter(activity, R.layout.item_history, logs);
            listView.setAdapter(logAdapter);
            listView.setVisibility(View.VISIBLE);
            txtTitle.setVisibility(View.VISIBLE);
            txtNonData.setVisibility(View.GONE);
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Receives the same list as the superclass, so getView indexes exactly the data that
     * ArrayAdapter counts.
     */
    final class LogAdapter extends ArrayAdapter<TCOAppCardLog> {
        private ArrayList<TCOAppCardLog>  logs;
        private int withdrawColor;
        private int depositColor;

        public LogAdapter(Context context, int textViewResourceId, ArrayList<TCOAppCardLog> objects) {
            super(context, textViewResourceId, objects);
            logs = objects;

            // Colors are resolved once per adapter instead of once per row.
            withdrawColor = context.getResources().getColor(R.color.withdraw_color);
            depositColor = context.getResources().getColor(R.color.deposit_color);
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder holder;

            // Only a new row runs the inflater and findViewById; recycled rows get their cached
            // views back from the tag.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.item_history, null);
                holder = new ViewHolder();

                holder.txtType           = (TextView)  v.findViewById(R.id.tv_type);
                holder.txtFranchiseeName = (TextView)  v.findViewById(R.id.tv_franchisee_nm);
                holder.txtPayment        = (TextView)  v.findViewById(R.id.tv_payment);
                holder.txtBalance        = (TextView)  v.findViewById(R.id.tv_balance);
                holder.txtDate           = (TextView)  v.findViewById(R.id.tv_date);
                holder.txtCardNumber     = (TextView)  v.findViewById(R.id.tv_card_number);

                v.setTag(holder);
            }
            else {
                holder = (ViewHolder) v.getTag();
            }

            // position comes from the ListView and stays within the count the adapter reports.
            TCOAppCardLog log = logs.get(position);

            // 거래 타입별로 문자 색상을 다르게 표시한다.
            switch (log.getTradeType()) {
                case "01":
                case "40":
                case "03":
                    holder.txtType.setTextColor(withdrawColor);
                    holder.txtPayment.setTextColor(withdrawColor);
                    break;
                case "02":
                case "04":
                    holder.txtType.setTextColor(depositColor);
                    holder.txtPayment.setTextColor(depositColor);
                    break;
                // 99 shares its branch with default, so updates and any unrecognized code get the
                // withdraw color.
                case "99":
                default:
                    holder.txtType.setTextColor(withdrawColor);
                    holder.txtPayment.setTextColor(withdrawColor);
                    break;
            }

            String tranTypeStr;

            // 거래 타입별로 거래 명칭을 표시한다.
            switch (log.getTradeType()) {
                case "01":
                    tranTypeStr = "지불";
                    holder.txtType.setText(tranTypeStr);
                    StringBuffer buffer = new StringBuffer();
                    if (log.getRideKind() == TCOHCEMessage.RIDE_KIND_GET_ON) {
                        buffer.append("승차");
                    }
                    else if (log.getRideKind() == TCOHCEMessage.RIDE_KIND_GET_OFF) {
                        buffer.append("하차");
                    }
                    if (log.isTransfer()) {
                        buffer.append(" (환승)");
                    }
                    // Every branch sets the type label and clears the franchisee text, so a
                    // recycled row never keeps text from the item it showed before.
                    holder.txtFranchiseeName.setText("");
                    break;
                case "40":
                    tranTypeStr = "지불 취소";
                    holder.txtType.setText(tranTypeStr);
                    holder.txtFranchiseeName.setText("");
                    break;
                case "03":
                    tranTypeStr = "환불";
                    holder.txtType.setText(tranTypeStr);
                    holder.txtFranchiseeName.setText("");
                    break;
                case "02":
                    tranTypeStr = "충전";
                    holder.txtType.setText(tranTypeStr);
                    holder.txtFranchiseeName.setText("");
                    break;
                case "04":
                    tranTypeStr = "충전 취소";
                    holder.txtType.setText(tranTypeStr);
                    holder.txtFranchiseeName.setText("");
                    break;
                case "99":
                    tranTypeStr = "업데이트";
                    holder.txtType.setText(tranTypeStr);
                    holder.txtFranchiseeName.setText("");
                    break;
                // Codes not listed above show the unknown label; a null code never gets here,
                // since a switch on a null String throws NullPointerException.
                default:
                    tranTypeStr = "알 수 없음";
                    holder.txtType.setText(tranTypeStr);
                    holder.txtFranchiseeName.setText("");
                    break;
            }

            // %,d needs an integral value and inserts the default locale's grouping separator,
            // e.g. 12500 becomes 12,500.
            holder.txtPayment.setText(String.format("%,d", log.getAmount()));
            holder.txtBalance.setText(String.format("%,d", log.getBalance()));

            // The two strings are joined with no separator, so their own formats decide what the
            // row shows.
            String dateStr = log.getDate() + log.getTime();
            holder.txtDate.setText(dateStr);

            return v;
        }
    }

    /**
     * Holds the views of one inflated row and travels with the row as its tag, so recycled rows
     * skip findViewById.
     */
    final class ViewHolder {
        public TextView txtType;
        public TextView txtFranchiseeName;
        public TextView txtPayment;
        public TextView txtBalance;
        public TextView txtDate;
        public TextView txtCardNumber;
    }
}
