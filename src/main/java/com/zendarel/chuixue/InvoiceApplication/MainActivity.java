/*
 * Shows the stored invoice titles in a list with a final add row at position invoiceList.size(),
 * and lets the user open, add, reorder, delete or mark one title as default. The rows live in the
 * static invoiceList, which is loaded from the xUtils database held in db, refilled in place
 * (never reassigned) on resume and after edits, and handed to the adapter once. The manage button
 * switches currentMode between 1 and 2; in mode 2 rows can be dragged, and each drag swaps
 * database rows one step at a time while defaultPos follows the default title. Leaving mode 2, by
 * the button or the back key, swaps that title back up to row 0 and reloads. On the first creation
 * in the process it also checks for an app update when the network is up.
 */
package com.zendarel.chuixue.InvoiceApplication;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.zendarel.chuixue.InvoiceApplication.adapter.InvoiceAdapter;
import com.zendarel.chuixue.InvoiceApplication.gesture.RecyclerLongPressListener;
import com.zendarel.chuixue.InvoiceApplication.db.InvoiceDao;
import com.zendarel.chuixue.InvoiceApplication.dialog.ConfirmDialog;
import com.zendarel.chuixue.InvoiceApplication.model.Invoice;
import com.zendarel.chuixue.InvoiceApplication.util.NetworkUtils;
import com.zendarel.chuixue.InvoiceApplication.util.UpdateManager;

import java.util.ArrayList;
import java.util.List;

import org.xutils.DbManager;
import org.xutils.ex.DbException;
import org.xutils.x;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * @主界面activity
 * @此界面完成：显示抬头管理列表、抬头管理、添加新抬头、跳转详情界面、检测更新 等功能
 */

public class MainActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks{


    private RecyclerView recyclerView;
    private ItemTouchHelper itemTouchHelper;  //用来辅助抬头条目的拖动编辑
    /**
     * Static handle set in initDatabase; the drag callback, the row listeners and the reload
     * helpers all read and write through it.
     */
    public static DbManager db;
    private InvoiceAdapter invoiceAdapter;
    private Button manageButton, aboutButton;
    /**
     * Static, so it outlives this activity instance: an activity recreated in the same process
     * skips the update check.
     */
    private static boolean firstLaunch = true;  //为true说明是第一次进入首界面，此时需要进行版本更新的检测
    private ConfirmDialog confirmDialog;    //弹出对话框->确认删除该条目
    public static int currentMode = 1;  //初始为1，此时为显示抬头条目列表并可查看详情界面的状态
                                       // 当为2时，则是管理数据界面
    public static List<Invoice> invoiceList = new ArrayList<>();
    /**
     * Opens invoiceDB.db at schema version 1; the upgrade listener does nothing.
     */
    DbManager.DaoConfig daoConfig= new DbManager.DaoConfig()
    .setDbName("invoiceDB.db")
    .setDbVersion(1)
    .setDbUpgradeListener(new DbManager.DbUpgradeListener() {
        @Override
        public void onUpgrade(DbManager db, int oldVersion, int newVersion) {

        }
    });

    private UpdateManager updateChecker = new UpdateManager();
    /**
     * Row index of the default title while rows are moved in manage mode; it is set by
     * onSetDefaultClick, kept in step by onMove and deletes, and reset to 0 once the title is
     * swapped back to the top.
     */
    private int defaultPos = 0; //当前默认的抬头位置

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Views are bound first because initRecyclerView uses recyclerView, and the database is
        // opened before the list is built because its handlers use db.
        bindViews();
        initDatabase();
        initRecyclerView();

        manageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = (String) manageButton.getText();    //按钮当前显示的文字
                // The button text doubles as the mode flag: 管理 enters manage mode and 完成 leaves
                // it.
                if(text.equals("管理")){
                    manageButton.setText("完成");
                    currentMode = 2;     //进入条目的管理模式
                    invoiceAdapter.notifyDataSetChanged();   //刷新一下
                }
                else if(text.equals("完成")) {

                    //以下代码将默认抬头移回列表最上面
                    Log.d("mmmm","defaultPos="+defaultPos);
                    try{
                        // With fewer than two stored rows no move is made, but manage mode is
                        // still left below; findAll runs twice here.
                        if (db.findAll(Invoice.class)!= null&&db.findAll(Invoice.class).size()>1){
                            // Walks the default title up by adjacent swaps, e.g. defaultPos 3
                            // gives swaps (3,2), (2,1), (1,0), leaving it at row 0 and pushing the
                            // rows that were at 0 to 2 down by one.
                            for (int i=defaultPos;i>0;i--){
                                InvoiceDao.swapInvoices(db,i,i-1);  //反复交换次序完成位移
                            }
                            defaultPos = 0;
                        }
                    }
                    catch (DbException e){
                        e.printStackTrace();
                    }
                    manageButton.setText("管理");
                    currentMode = 1;     //返回普通模式
                    reloadInvoices();     //重新加载数据
                }

            }
        });

        aboutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //跳转到关于详情界面
                Intent intent = new Intent(MainActivity.this, AboutActivity.class);
                startActivity(intent);
            }
        });

        if (firstLaunch) {    //只有第一次开启app时候才需要进行版本更新的判断
            firstLaunch = false;

            //先判断网络是否可用
            if(NetworkUtils.isNetworkAvailable(MainActivity.this)){
                updateChecker.checkUpdate(MainActivity.this,false);
            }
            else {
                Toast.makeText(MainActivity.this,"网络连接失败，无法获取最新版本",Toast.LENGTH_SHORT).show();  //提示用户检查网络状态
            }
        }
        // Registered on every onCreate, matched by unsubscribeAll in onDestroy.
        updateChecker.subscribeProgress(MainActivity.this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        reloadInvoices(); //重新查找库内的invoice，并刷新列表
    }

    @Override
    protected void onDestroy() {
        updateChecker.unsubscribeAll();
        super.onDestroy();
    }

    private void initDatabase() {

        db = x.getDb(daoConfig);
    }

    private void initRecyclerView() {

        // Vertical drag only and no swipe; isLongPressDragEnabled returns false, so a drag starts
        // only through the long-press listener added below.
        itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
            @Override
            public boolean isLongPressDragEnabled() {
                return false;
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                //拖拽方向为上下，不支持滑动
                return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
            }

            //第一个条目和最后的添加条目不能作为放置目标
            @Override
            public boolean canDropOver(RecyclerView recyclerView, RecyclerView.ViewHolder current, RecyclerView.ViewHolder target) {

                // Rejects row 0 and the add row at invoiceList.size(), so a dragged title never
                // lands above the top row or after the last title.
                return target.getAdapterPosition() >= 1 && target.getAdapterPosition() != invoiceList.size();
            }


            @Override
            public RecyclerView.ViewHolder chooseDropTarget(RecyclerView.ViewHolder selected, List<RecyclerView.ViewHolder> dropTargets, int curX, int curY) {

                // Picks among the targets that canDropOver allowed.
                return super.chooseDropTarget(selected, dropTargets, curX, curY);
            }

            //source是拖动的条目，target是目标条目
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {


                int fromPosition = source.getAdapterPosition();//得到拖动ViewHolder的position
                int toPosition = target.getAdapterPosition();//得到目标ViewHolder的position


                // Moves the dragged row by adjacent swaps in the database, reloading invoiceList
                // after each swap so the list mirrors the stored order; e.g. from 1 to 3 swaps
                // (1,2) then (2,3), and the rows that were at 2 and 3 move up one. If the default
                // sat at 2, it is shifted to 1 below.
                if(fromPosition<toPosition){

                    for (int i=fromPosition;i<toPosition;i++){
                        InvoiceDao.swapInvoices(db,i,i+1);
                        try {
                            List<Invoice> temp = db.findAll(Invoice.class);
                            invoiceList.clear();
                            invoiceList.addAll(temp);
                        }
                        catch (DbException e){
                            e.printStackTrace();
                        }
                    }

                }
                else{
                    // Same walk downward, e.g. from 3 to 1 swaps (3,2) then (2,1), and the rows
                    // that were at 1 and 2 move down one.
                    for (int i=fromPosition;i>toPosition;i--){
                        InvoiceDao.swapInvoices(db,i,i-1);
                        try {
                            List<Invoice> temp = db.findAll(Invoice.class);
                            invoiceList.clear();
                            invoiceList.addAll(temp);
                        }
                        catch (DbException e){
                            e.printStackTrace();
                        }

                    }

                }
                // Keeps defaultPos on the default row, which moves itself or shifts by one.
                if (fromPosition == defaultPos) defaultPos = toPosition;
                else if (fromPosition < defaultPos && toPosition >= defaultPos) defaultPos--;
                else if (fromPosition > defaultPos && toPosition <= defaultPos) defaultPos++;
                // Only the moved row is animated here; the whole list is redrawn when the finger
                // lifts, through the touch listener below.
                invoiceAdapter.notifyItemMoved(fromPosition, toPosition);// 通知RV它的Item的位置改变了
                return true;// 返回true表示处理了并可以换位置
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

            }
        });
        itemTouchHelper.attachToRecyclerView(recyclerView);


        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);

        //手指抬起时刷新列表
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    invoiceAdapter.notifyDataSetChanged();
                }
                // Returning false leaves the event unconsumed, so RecyclerView's own touch
                // handling still runs.
                return false;
            }
        });
        recyclerView.addOnItemTouchListener(new RecyclerLongPressListener(recyclerView) {
            @Override
            public void onItemLongPress(RecyclerView.ViewHolder vh) {

                //第一个条目和最后的添加条目不可拖动
                if(vh.getAdapterPosition()!=0&&vh.getAdapterPosition()!=invoiceList.size())
                    itemTouchHelper.startDrag(vh);
            }
        });

        invoiceAdapter = new InvoiceAdapter(this, invoiceList);
        invoiceAdapter.setOnItemClickListener(new InvoiceAdapter.OnItemClickListener() {
            @AfterPermissionGranted(101)
            @Override
            public void onItemClick(View view, int position) {    //item的实际点击事件在这实现

                // Each tap on a row first needs storage write permission; without it a request
                // with code 101 is started and this tap opens nothing.
                if (EasyPermissions.hasPermissions(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Already have permission, do the thing
                    if(currentMode == 1) {  //只有当在普通模式时候，才能跳转不同界面
                        // The add row is one past the last title, so its index equals the list
                        // size.
                        if (position == invoiceList.size()) {

                            //当点击到了列表的最后一个条目，即新添加条目时候，执行这个
                            Intent intent = new Intent(MainActivity.this, AddInvoice.class);
                            startActivity(intent);      //跳转到添加新抬头界面
                        } else {

                            boolean isPerson = invoiceList.get(position).isPersonalInvoice();//得到该条目的类型
                            Intent intent = new Intent(MainActivity.this, Details_Invoice.class);
                            // The details screen gets the index into the shared invoiceList under
                            // the key string "postion", plus the title type.
                            intent.putExtra("postion", position);
                            intent.putExtra("isPerson", isPerson);
                            startActivity(intent);  //跳转到详情页
                        }
                    }
                } else {
                    // Do not have permissions, request them now
                    EasyPermissions.requestPermissions(MainActivity.this, "当前操作需要授予写入SD卡的权限",
                            101, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
            }

            //将position位置的抬头设置为默认，其余都设为非默认
            @Override
            public void onSetDefaultClick(View view, int position) {

                // Recorded so that leaving manage mode later swaps this row to the top.
                defaultPos = position;
                for (Invoice invoice:invoiceList) {

                    Log.d("mmmm","before:"+invoice.getName()+"  "+invoice.is_default());
                }
                //复位所有的default状态
                for (Invoice invoice:invoiceList) {

                    // Only rows currently flagged are cleared, each written with an update of the
                    // is_default column alone; a failed write is logged and the loop goes on.
                    if (invoice.is_default()){
                        invoice.setIs_default(false);

                        try {
                            db.update(invoice,"is_default");
                        }
                        catch (DbException e){
                            Log.d("mmmm","database更新失败");
                        }
                    }
                }

                //对将要设置为默认的执行设置操作
                invoiceList.get(position).setIs_default(true);
                try {
                    db.update(invoiceList.get(position),"is_default");
                }
                catch (DbException e){
                    Log.d("mmmm","database更新失败");
                }

                for (Invoice invoice:invoiceList) {

                    Log.d("mmmm", "before:" + invoice.getName() + "  " + invoice.is_default());
                }
                invoiceAdapter.notifyDataSetChanged();   //刷新列表
            }

            @Override
            public void onDeleteClick(final View view, final int position) {    //list item 中删除按钮点击事件

                //实现删除操作
                confirmDialog = new ConfirmDialog(MainActivity.this);
                // A new dialog is built for each delete tap and kept in confirmDialog so both
                // listeners can dismiss it.
                confirmDialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {       //点击确定删除事件

                        //执行删除操作
                        Invoice invoice = invoiceList.get(position);
                        // position was fixed when the delete button was tapped; the row leaves the
                        // list before the database delete runs.
                        invoiceList.remove(invoice);
                        // Keeps defaultPos on the default title: deleting a row above it shifts it
                        // up, e.g. 3 becomes 2 after deleting row 1, and deleting the default
                        // itself resets it to 0.
                        if (position < defaultPos) defaultPos--;
                        else if (position == defaultPos) defaultPos = 0;
                        try{
                            db.delete(invoice); //删除该条目
                        }
                        catch(DbException e) {

                            Log.d("mmmm","database删除失败");
                        }
                        ensureDefaultInvoice(); //只剩一条抬头时将其设为默认
                        invoiceAdapter.notifyDataSetChanged();   //刷新列表
                        confirmDialog.dismiss();
                    }
                });
                confirmDialog.setCancelListener(new ConfirmDialog.CancelListener() {
                    @Override
                    public void onCancel() {
                        confirmDialog.dismiss();
                    }
                });

                confirmDialog.setMessage("是否删除该抬头");
                confirmDialog.show();

            }
        });
        recyclerView.setAdapter(invoiceAdapter);
    }

    //view的控件view初始化绑定
    private void bindViews() {

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        manageButton = (Button) findViewById(R.id.id_manage);
        aboutButton = (Button) findViewById(R.id.id_main_btn_about);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:

                String text = (String) manageButton.getText();    //按钮当前显示的文字
                // In manage mode back acts like the 完成 button: default title back to row 0, mode
                // 1, reload; the method then returns false.
                if(text.equals("完成")){

                    //以下代码将默认抬头移回列表最上面
                    try{
                        if (db.findAll(Invoice.class)!= null&&db.findAll(Invoice.class).size()>1){
                            for (int i=defaultPos;i>0;i--){
                                InvoiceDao.swapInvoices(db,i,i-1);  //反复交换次序完成位移
                            }
                            defaultPos = 0;
                        }
                    }
                    catch (DbException e){
                        e.printStackTrace();
                    }
                    manageButton.setText("管理");
                    currentMode = 1;     //返回普通模式
                    reloadInvoices();     //重新加载数据
                }
                else{
                    // Otherwise the down event is tracked and consumed, so the back action runs on
                    // key release through the activity's default key-up handling; older targets go
                    // back at once.
                    if (getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.ECLAIR) {
                        event.startTracking();
                    } else {
                        onBackPressed();
                    }
                    return true;
                }
                break;
        }

        return false;
    }


    //当只剩一条抬头时，将其设为默认抬头
    private void ensureDefaultInvoice() {

        try {
            // Reads a fresh copy from the database, shadowing the static list, so a flag set here
            // reaches the displayed rows only on the next reloadInvoices.
            List<Invoice> invoiceList = db.findAll(Invoice.class);
            if (invoiceList != null) {
                // Only an exactly single remaining row is marked; an empty table or two or more
                // rows are left as they are.
                if(invoiceList.size()==1){

                    Invoice invoice = invoiceList.get(0);
                    invoice.setIs_default(true);
                    db.update(invoice,"is_default");
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
        }

    }

    private void reloadInvoices(){

        try {
            // A null result or a database error leaves the shared list unchanged, but the adapter
            // is refreshed either way.
            List<Invoice> invoiceList = db.findAll(Invoice.class);
            if (invoiceList != null) {
                MainActivity.invoiceList.clear();
                MainActivity.invoiceList.addAll(invoiceList);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        invoiceAdapter.notifyDataSetChanged();
    }


    // Forward results to EasyPermissions
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // EasyPermissions turns the result into the onPermissionsGranted or onPermissionsDenied
        // callbacks below.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * A grant triggers no action here.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {



    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

        // Only after a denial with do-not-ask-again: offers the system settings screen under
        // request code 100, and choosing cancel closes this activity.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            //在权限的请求回调中，可以直接判断用户是否勾选了不再提示并拒绝授予权限。
            new AppSettingsDialog.Builder(this, getString(R.string.rationale_ask_again))
                    .setTitle(getString(R.string.titie_setting_dialog))
                    .setPositiveButton(getString(R.string.settings))
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MainActivity.this.finish();
                        }
                    })
                    .setRequestCode(100)
                    .build()
                    .show();

        }


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 100 is the settings dialog request code, so this runs on return from the settings screen
        // whether or not the permission was granted there.
        if(requestCode == 100){
            Toast.makeText(this,"setting回来",Toast.LENGTH_SHORT).show();

        }
    }

}
