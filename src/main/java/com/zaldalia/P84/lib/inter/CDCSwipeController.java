package com.zaldalia.P84.lib.inter;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.zaldalia.P84.lib.WebAPI.ServiceImp;
import com.zaldalia.P84.lib.bluetooth4.DcBleDevice;
import com.zaldalia.P84.lib.model.BlueManager;
import com.zaldalia.P84.lib.model.UpGradeEntity;
import com.zaldalia.P84.lib.util.DCCharUtils;
import com.zaldalia.P84.lib.util.DCPackageOrder;
import com.zaldalia.P84.lib.util.DcConstant;
import com.zaldalia.P84.lib.util.Global;
import com.zaldalia.P84.lib.util.SharedFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CDCSwipeController implements IDCSwiper {
    private static final String TAG = "CDCSwipeController";

    /**
     * 刷卡器返回错误的code
     */
    public static final int DCSWIPER_ERROR_OK = 0;                          /**< 操作成功 */
    public static final int DCSWIPER_ERROR_READ_CARDNUMBER = 1002;       /**< 读取卡号失败 */
    public static final int DCSWIPER_ERROR_READ_TRACK1 = 1003;           /**< 读取1磁道失败 */
    public static final int DCSWIPER_ERROR_READ_TRACK2 = 1004;           /**< 读取2磁道失败 */
    public static final int DCSWIPER_ERROR_READ_TRACK3 = 1005;           /**< 读取3磁道失败 */
    public static final int DCSWIPER_ERROR_SWIPER_IC = 1006;             /**< 刷的是IC卡 */
    public static final int DCSWIPER_ERROR_TRANSMITING = 1007;           /**< 正在进行数据交换等待交易结束 */
    public static final int DCSWIPER_ERROR_OPERATE_CARD = 1008;          /**< 操作卡片错误*/
    public static final int DCSWIPER_ERROR_PARAM = 1009;                 /**< 参数错误 */
    public static final int DCSWIPER_ERROR_NEED_SWIPER = 1010;           /**< 加密时需要刷卡，无效刷卡数据 */
    public static final int DCSWIPER_ERROR_FAILED = 10001;               /**< 操作失败 */
    public static final int DCSWIPER_ERROR_TRANS_REFUSE = 2000;          /**< 交易拒绝 */
    public static final int DCSWIPER_ERROR_TRANS_SERVICE_NOTALLOW = 2001;/**< 服务不允许 */
    public static final int DCSWIPER_ERROR_TRANS_EXCEPTION = 2002;       /**< 交易异常 */
    public static final int DCSWIPER_ERROR_BLT_SERVICE_DONT_USE = 2003;  /**< 蓝牙未启用 */

    /**
     * 刷卡器返回数据的key
     */
    public static final String  DCSWIPER_RETURN_MAP_KEY_BATTERY = "BATTERY";                /** 电池状态 */
    public static final String  DCSWIPER_RETURN_MAP_KEY_VERSION = "VERSION";                /** 版本号 */
    public static final String  DCSWIPER_RETURN_MAP_KEY_KSN     = "KSN";                    /** 设备ksn */
    public static final String  DCSWIPER_RETURN_MAP_KEY_POSTYPE = "POSTYPE";                /** POS类型 */
    public static final String  DCSWIPER_RETURN_MAP_KEY_TERMINALSN = "TERMINALSN";          /** 终端上送原始数据 */
    public static final String  DCSWIPER_RETURN_MAP_KEY_EXPIRED = "EXPIRED";                /** 到期日(YYMM) */
    public static final String  DCSWIPER_RETURN_MAP_KEY_CARDNUMBER = "CARDNUMBER";          /** 卡号(PAN) */
    public static final String  DCSWIPER_RETURN_MAP_KEY_TRACK2 = "TRACK2";                  /** 2磁道数据(缺省为空) */
    public static final String  DCSWIPER_RETURN_MAP_KEY_TRACK2LENGTH = "TRACK2LENGTH";      /** 实际2磁道长度 */
    public static final String  DCSWIPER_RETURN_MAP_KEY_TRACK3 = "TRACK3";                  /** 3磁道数据(缺省为空) */
    public static final String  DCSWIPER_RETURN_MAP_KEY_TRACK3LENGTH = "TRACK3LENGTH";      /** 实际3磁道长度 */
    public static final String  DCSWIPER_RETURN_MAP_KEY_NEEDPIN = "NEEDPIN";                /** 1 需要输入密码 0 不需要输入密码 */
    public static final String  DCSWIPER_RETURN_MAP_KEY_ICDATA = "ICDATA";                  /** IC卡敏感数据 */
    public static final String  DCSWIPER_RETURN_MAP_KEY_ICCARDFLAG = "ICCARDFLAG";          /** IC卡或 PBOC闪卡公共返回内容 */
    public static final String  DCSWIPER_RETURN_MAP_KEY_CRDSQN = "CRDSQN";                  /** 卡序列号 */
    public static final String  DCSWIPER_RETURN_MAP_KEY_RANDOM = "RANDOM";                  /** 随机数 */
    public static final String  DCSWIPER_RETURN_MAP_KEY_CRADTYPE = "CRADTYPE";              /** 刷卡类型不用上送 */
    public static final String  DCSWIPER_RETURN_MAP_KEY_TAG59 = "TAG59";                    /** 设备信息*/

    //电池电量状态
    private final int BATTERYNORMAL = 1; //电量正常
    private final int BATTERYLOW = 0; //电量低下
    private final int BATTERYVLOW = -1; //电量不足

    private DCSwiperControllerListener m_swiperControllerListener = null;

    private Context m_ctx = null;
    private BlueManager m_blueManager = null;
    private BluetoothAdapter m_bluetoothAdapter = null;
    private List<DcBleDevice> list = new ArrayList<>();
    private static CDCSwipeController cdcSwipeController;
    private Map<String, String> resMap = null;
    private Map<String, String> cardInfos = null;
    private Map<String, String> returnDevinfos = null;

    private volatile boolean isTransfering = false;
    private int m_transType = 0;
    private String m_amount = "";
    private char m_cardType = 0x00;
    private String m_cardNumber = "";

    private BlueStateListener listener = new BlueStateListener() {

        @Override
        public void scanDeviceState(int state, DcBleDevice devices) {
            DCCharUtils.showLogD(TAG, "state::" + state);
            switch (state) {
                case 0:
                    if (mHandler != null)
                        mHandler.sendEmptyMessage(1064);
                    break;
                case 1:
                    changeList();
                    if (mHandler != null)
                        mHandler.sendEmptyMessage(1063);
                    break;
            }
        }

        @Override
        public void conDeviceState(int state, DcBleDevice device) {
            DCCharUtils.showLogD(TAG, "state::" + state);
            switch (state) {
                case 1:
                    if (mHandler != null)
                        mHandler.sendEmptyMessage(1001);
                    break;
                case 0:
                    if (mHandler != null)
                        mHandler.sendEmptyMessage(1002);
                    break;
                default:
                    if (mHandler != null)
                        mHandler.sendEmptyMessage(1004);
                    break;
            }
        }

        @Override
        public void deviceNoConnect() {
            if (mHandler != null)
                mHandler.sendEmptyMessage(1003);
        }

    };

    public CDCSwipeController(Context ctx) {
        m_ctx = ctx;
        m_blueManager = BlueManager.creatBlueManager(m_ctx, listener);
        m_bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public void setM_swiperControllerListener(DCSwiperControllerListener m_swiperControllerListener) {
        this.m_swiperControllerListener = m_swiperControllerListener;
    }

    /************************
     * @Name:Reset
     * @Param:
     * @Return:
     * @Description:重置刷卡器实例
     *************************/
    public void resetSwiperController() {
        isTransfering = false;
        list.clear();
        resMap = null;
        cardInfos = null;
        m_transType = 0;
        m_amount = "";
        m_cardType = 0x00;
        m_cardNumber = "";
        m_blueManager.onDestroy();
        m_blueManager = null;
        m_bluetoothAdapter = null;
        m_ctx = null;
    }

    /************************
     * @Name:StartScan
     * @Param:
     * @Return:
     * @Description:开始扫描蓝牙设备
     *************************/
    public void startScan(String[] filterName, long timeout) {
        DCCharUtils.showLogD(TAG, "enter startScan ......");
        List<String> btNameFilter = null;
        if (null != m_bluetoothAdapter) {
            //蓝牙是否启动
            if (!m_bluetoothAdapter.isEnabled()) {
                m_swiperControllerListener.onError(DCSWIPER_ERROR_BLT_SERVICE_DONT_USE);
            } else {
                if (null != filterName && filterName.length != 0) {
                    btNameFilter = new ArrayList();
                    for (int i = 0; i < filterName.length; i++) {
                        btNameFilter.add(filterName[i]);
                    }
                }
                m_swiperControllerListener.onDeviceScanning();
                m_blueManager.setNameFilter(btNameFilter);
                m_blueManager.startDiscovery(timeout * 1000);
            }
        }
    }

    /************************
     * @Name:stopScan
     * @Param:
     * @Return:
     * @Description:停止扫描蓝牙设备
     *************************/
    public void stopScan() {
        DCCharUtils.showLogD(TAG, "enter stopScan ......");
        if (m_blueManager != null)
            m_blueManager.stopDiscovery();
    }

    /************************
     * @Name:connectDevice
     * @Param:
     * @Return:
     * @Description:连接蓝牙设备
     *************************/
    public void connectDevice(String devAddress, long timeout) {
        DCCharUtils.showLogD(TAG, "enter connectDevice ......");
        if (!m_bluetoothAdapter.isEnabled()) {
            m_swiperControllerListener.onError(DCSWIPER_ERROR_BLT_SERVICE_DONT_USE);
        } else {
            m_blueManager.startConnect(devAddress, timeout * 1000);
        }
    }

    /************************
     * @Name:disconnectDevice
     * @Param:
     * @Return:
     * @Description:断开连接设备
     *************************/
    public void disconnectDevice() {
        DCCharUtils.showLogD(TAG, "enter disconnectDevice ......");
        if (m_blueManager != null)
            m_blueManager.disconnectDevice();
    }

    /************************
     * @Name:cancelTrans
     * @Param:
     * @Return:
     * @Description:取消交易
     *************************/
    public void cancelTrans() {
        if (m_blueManager != null) {
            if (!m_blueManager.isConnected()) {
                m_swiperControllerListener.onWaitingForDevice();
            } else {
                m_blueManager.cancelTrans();
            }
        }
    }

    /************************
     * @Name:isConnected
     * @Param:
     * @Return:-true: 连接正常
     * -false:； 连接失败
     * @Description:判断设备是否连接
     *************************/
    public boolean isConnected() {
        boolean bResult = false;
        if (m_blueManager != null) {
            bResult = m_blueManager.isConnected();
        }
        return bResult;
    }

    /************************
     * @Name:getDeviceInfo
     * @Param:
     * @Return:
     * @Description:获取配件信息
     *************************/
    public void getDeviceInfo() {
        DCCharUtils.showLogD(TAG, "enter getDeviceInfo ......");
        if (!checkPOSStatus()) {
            isTransfering = true;
            Map<String, String> devinfos = m_blueManager.getDeviceInfo();
            isTransfering = false;
            if (devinfos == null) {
                DCCharUtils.showLogD(TAG, "getDeviceInfo...resMap is null");
                errorHandler.sendEmptyMessage(DCSWIPER_ERROR_FAILED);
            } else {
                String state = devinfos.get("0000");
                if (checkError(state)) {
                    SystemClock.sleep(500);
                    returnDevinfos = new HashMap<>();
                    returnDevinfos.put(DCSWIPER_RETURN_MAP_KEY_KSN, devinfos.get("06"));
                    returnDevinfos.put(DCSWIPER_RETURN_MAP_KEY_VERSION, devinfos.get("07"));
                    returnDevinfos.put(DCSWIPER_RETURN_MAP_KEY_POSTYPE, devinfos.get("08"));
                    mHandler.sendEmptyMessage(CLOSEDEVICE_ONRETURNDEVICEINFO);
                }
            }
        }
    }

    /************************
     * @Name:getDeviceInfo
     * @Param:
     * @Return:
     * @Description:获取配件信息
     *************************/
    private Map<String, String> getDeviceInfoData() {
        DCCharUtils.showLogD(TAG, "enter getDeviceInfo ......");
        Map<String, String> devinfos = m_blueManager.getDeviceInfo();
        Map<String, String> returnDevinfos = null;
        if (devinfos == null) {
            DCCharUtils.showLogD(TAG, "getDeviceInfo...resMap is null");
            m_swiperControllerListener.onError(DCSWIPER_ERROR_FAILED);
        } else {
            String state = devinfos.get("0000");
            if (checkError(state)) {
                returnDevinfos = devinfos;
            }
        }
        return returnDevinfos;
    }

    /************************
     * @Name:getBatteryStatus
     * @Param:
     * @Return: -1 电量不足
     *           0 电量低下
     *           1 电量正常
     * @Description:获取蓝牙设备电量状态
     *************************/
    public int getBatteryStatus() {
        int returnVal = DCSWIPER_ERROR_FAILED;
        try {
            DCCharUtils.showLogD(TAG, "enter getBatteryStatus ......");
            if (!checkPOSStatus()) {
                isTransfering = true;
                Map<String, String> battery = m_blueManager.getBatteryStatus();
                isTransfering = false;
                if (battery == null) {
                    DCCharUtils.showLogD(TAG, "getBatteryStatus...resMap is null");
                    m_swiperControllerListener.onError(DCSWIPER_ERROR_FAILED);
                } else {
                    String state = battery.get("0000");
                    if (checkError(state)) {
                        int batteryState = Integer.parseInt(battery.get("01").substring(2, battery.get("01").length()), 16);
                        if (batteryState >= 2)
                            returnVal = BATTERYNORMAL;
                        else if (batteryState >= 1 && batteryState < 2)
                            returnVal = BATTERYLOW;
                        else returnVal = BATTERYVLOW;
                    }
                }
            }
        } catch (Exception e) {
            isTransfering = false;
            DCCharUtils.showLogE(TAG, e.getMessage());
        }
        return returnVal;
    }

    /************************
     * @Name:SetSwiperParameters
     * @Param:
     * @Return:
     * @Description:设置刷卡器参数
     *************************/
    public void setSwiperParameters(int type, Object data) {
        DCCharUtils.showLogD(TAG, "enter setSwiperParameters ......");
        switch (type) {
            case 1:
                m_transType = Integer.parseInt(String.valueOf(data));
                break;
            default:
                break;
        }
    }

    /************************
     * @Name:startSwiper
     * @Param:
     * @Return:
     * @Description:开始刷卡
     *************************/
    public void startSwiper(final String amount, final long timeout) {
        DCCharUtils.showLogD(TAG, "enter startSwiper ......");
        if (!checkPOSStatus()) {
            if (amount != null && !("".equals(amount))) {
                m_amount = amount;
            } else {
                m_amount = "0.00";
            }

            isTransfering = true;
            m_swiperControllerListener.onWaitingForCardSwipe();

            new Thread(new Runnable() {
                public void run() {
                    boolean sent = false; // a card message's handler clears isTransfering once it has read resMap
                    try {
                        if (m_blueManager != null) {
                            resMap = m_blueManager.startCSwiper(m_transType, m_amount, (char) 0x03, (int) timeout);
                            DCCharUtils.showLogD(TAG, "startCSwiper end......");

                            final int status = dealOpenDevice(resMap);
                            if (status == CARDTYPE_MAG) { //磁条卡先读应用帐号，再获取59字段
                                resMap = m_blueManager.getCardNumber();
                                if (resMap == null) {
                                    errorHandler.sendEmptyMessage(DCSWIPER_ERROR_FAILED);
                                } else {
                                    resMap.put(DCSWIPER_RETURN_MAP_KEY_TAG59, get59());
                                    sent = mHandler.sendEmptyMessage(1022);
                                }
                            } else if (status == CARDTYPE_IC) {
                                resMap = m_blueManager.dealPBOCStandTrans(m_transType, m_amount); //处理ic卡交易
                                if (resMap == null) {
                                    errorHandler.sendEmptyMessage(DCSWIPER_ERROR_FAILED);
                                } else {
                                    resMap.put(DCSWIPER_RETURN_MAP_KEY_TAG59, get59());
                                    sent = mHandler.sendEmptyMessage(1026);
                                }
                            } else if (status == CARDTYPE_ICGD) { //处理EMV交易
                                resMap = m_blueManager.dealPBOCStandTransEMV(m_transType, m_amount);
                                if (resMap == null) {
                                    errorHandler.sendEmptyMessage(DCSWIPER_ERROR_FAILED);
                                } else {
                                    resMap.put(DCSWIPER_RETURN_MAP_KEY_TAG59, get59());
                                    sent = mHandler.sendEmptyMessage(1070);
                                }
                            }
                        } else {
                            DCCharUtils.showLogE(TAG, "startCSwiper... m_blueManager is null");
                        }
                    } finally {
                        if (!sent) isTransfering = false;
                    }
                }
            }).start();
        }
    }

    /*************************
     * @Description:在P84固定存储区导入主密钥
     *************************/
    public boolean importMainKey(String strMain) {
        DCCharUtils.showLogD(TAG, "enter importMainKey ......");
        if (checkPOSStatus()) {
            return false;
        }

        int mainLen = 0;
        byte[] mainKey = null;

        if (strMain != null) {
            mainLen = strMain.length() / 2;
            mainKey = DCCharUtils.hexString2ByteArray(strMain);
        }

        if (mainLen == 0) {
            m_swiperControllerListener.onError(DCSWIPER_ERROR_PARAM);
            return false;
        }

        boolean bRes = false;
        byte[] data = new byte[mainLen];

        if (mainLen != 0) System.arraycopy(mainKey, 0, data, 0, mainLen);
        isTransfering = true;
        bRes = m_blueManager.loadMainKey(1, data, null);
        isTransfering = false;
        return bRes;
    }

    /*************************
     * @Description:工作密钥
     * @Param-strPin:pin密钥
     * @Param-strMac:mac密钥
     * @Param-:strDes:des密钥
     * @Return:
     *************************/
    public boolean importWorkingKey(String strPin, String strMac, String strDes) {
        DCCharUtils.showLogD(TAG, "enter importWorkingKey ......");
        if (checkPOSStatus()) {
            return false;
        }

        int pinLen = 0,
                macLen = 0,
                desLen = 0;
        byte[] pinKey = null,
                macKey = null,
                desKey = null;

        if (strPin != null) {
            pinLen = strPin.length() / 2;
            pinKey = DCCharUtils.hexString2ByteArray(strPin);
        }

        if (strMac != null) {
            macLen = strMac.length() / 2;
            macKey = DCCharUtils.hexString2ByteArray(strMac);
        }

        if (strDes != null) {
            desLen = strDes.length() / 2;
            desKey = DCCharUtils.hexString2ByteArray(strDes);
        }

        if (desLen == 0 && pinLen == 0 && macLen == 0) {
            errorHandler.sendEmptyMessage(DCSWIPER_ERROR_PARAM);
            return false;
        }

        boolean bRes = false;
        byte[] data = new byte[pinLen + macLen + desLen];

        if (pinLen != 0)
            System.arraycopy(pinKey, 0, data, 0, pinLen);
        if (macLen != 0)
            System.arraycopy(macKey, 0, data, pinLen, macLen);
        if (desLen != 0)
            System.arraycopy(desKey, 0, data, pinLen + macLen, desLen);

        isTransfering = true;
        bRes = m_blueManager.loadWorkKey(1, data, null);
        isTransfering = false;

        return bRes;
    }


    /*************************
     * @Description:计算MAC
     * @Param-macData:需要计算MAC的数据
     * @Return:
     *************************/
    public String calcMac(String macData) {
        String s = null;
        DCCharUtils.showLogD(TAG, "enter calcMac ......");
        if (checkPOSStatus()) {
            return s;
        }

        if (macData == null || macData.length() == 0 || macData.length() % 2 != 0) {
            errorHandler.sendEmptyMessage(DCSWIPER_ERROR_FAILED);
            return s;
        }
        isTransfering = true;
        Map<String, String> macResMap = m_blueManager.calcMac(1, DCCharUtils.hexString2ByteArray(macData),
                true);
        isTransfering = false;
        s = dealMacTLV(macResMap);
        return s;
    }

    /*************************
     * @Description:Pin明文加密
     * @Param-strPin:明文Pin
     * @Return:密文PinBlock
     *************************/
    public String encryptPin(String strPin) {
        String s = null;
        DCCharUtils.showLogD(TAG, "enter encryptPin ......");
        if (checkPOSStatus()) {
            return s;
        }
        int type = 0;
        if (m_cardType == CARDTYPE_MAG) {
            type = 1;
        } else if ((m_cardType == CARDTYPE_IC) || (m_cardType == CARDTYPE_ICGD)) {
            type = 0;
        } else {
            m_swiperControllerListener.onError(DCSWIPER_ERROR_NEED_SWIPER);
            return s;
        }

        String pinBlockStr = DCPackageOrder.getPinBlockNoPan(strPin);
        isTransfering = true;
        Map<String, String> resMap = m_blueManager.getPinBlock(DCCharUtils.hexString2ByteArray(pinBlockStr), type);
        isTransfering = false;
        s = dealPinBlock(resMap);
        return s;
    }

    /*************************
     * @Description: 密码键盘输入密码后加密
     * @Param-timeout:等待交易超时时间
     *************************/
    public void getPinBlock(final int timeout) {
        DCCharUtils.showLogD(TAG, "enter getPinBlock ......");
        if (checkPOSStatus()) {
            return;
        }

        if ((m_cardType != CARDTYPE_MAG) && (m_cardType != CARDTYPE_IC) && (m_cardType != CARDTYPE_ICGD)) {
            // 密码键盘加密前必须已读取过卡片
            m_swiperControllerListener.onError(DCSWIPER_ERROR_NEED_SWIPER);
            return;
        }

        if (!((m_transType == DC_TRANSTYPE_PBOC_SALE) || (m_transType == DC_TRANSTYPE_MSR_ICC_SALE))) {
            m_swiperControllerListener.onError(DCSWIPER_ERROR_NEED_SWIPER);
            return;
        }

        if (m_amount == null || m_amount.length() == 0) {
            m_swiperControllerListener.onError(DCSWIPER_ERROR_NEED_SWIPER);
            return;
        }

        int type = 0;
        if (m_cardType == CARDTYPE_MAG) {
            type = 1;
        } else if ((m_cardType == CARDTYPE_IC) || (m_cardType == CARDTYPE_ICGD)) {
            type = 0;
        } else {
            m_swiperControllerListener.onError(DCSWIPER_ERROR_NEED_SWIPER);
            return;
        }
        isTransfering = true;
        final int finalType = type;

        new Thread(new Runnable() {
            public void run() {
                if (m_blueManager != null) {
                    resMap = m_blueManager.getPinBlock(finalType, m_transType, m_amount, timeout);
                    mHandler.sendEmptyMessage(1032);
                } else {
                    DCCharUtils.showLogE(TAG, "startCSwiper... m_blueManager is null");
                }
            }
        }).start();
    }

    /*************************
     * @Description: 获取59域
     * @Return:
     *************************/
    private String get59() {
        String s = null;
        try {
            Map<String, String> deviceInfo = getDeviceInfoData();
            if ("".equals(deviceInfo.get("0C"))) {//设备信息0C项为空时按固定格式组装
                String s79 = "0100203";
                String s81 = "00003203HK" + deviceInfo.get("01");
                s81 = "02" + Global.strLenToBCDString(s81, 3) + s81;
                String s82 = "05008200200  ";
                String source = s79 + s81 + s82;
                source = "A2" + Global.strLenToBCDString(source, 3) + source;
                s = DCCharUtils.showResult16Str(source.getBytes());
            } else {//从设备读取59域数据
                DCCharUtils.showLogD(TAG, "get59 ......");
                Map<String, String> tMap = m_blueManager.get59();
                String state = tMap.get("0000");
                if (checkError(state)) {//成功
                    String source = tMap.get("01");
                    if (source != null) {
                        String s79 = "0100203";
                        String s81 = "02" + Global.strLenToBCDString(tMap.get("01"), 3) + tMap.get("01");
                        String s82 = "03" + Global.strLenToBCDString(tMap.get("02"), 3) + tMap.get("02");
                        String s83 = "04" + Global.strLenToBCDString(tMap.get("03"), 3) + tMap.get("03");
                        String s84 = "05008200200  ";
                        source = "A2071" + s79 + s81 + s82 + s83 + s84;
                    }
                    s = DCCharUtils.showResult16Str(source.getBytes());
                    DCCharUtils.showLogI("BlueManager", "59-------" + DCCharUtils.showResult16Str(s.getBytes()));
                } else {
                    s = "";
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            s = "";
        }
        return s;
    }

    /*************************
     * @Description:升级接口
     * @Return:
     *************************/
    public void checkRefresh(final IResult iResult) {
        DCCharUtils.showLogD(TAG, "enter checkRefresh ......");
        if (checkPOSStatus()) {
            return;
        }
        isTransfering = true;
        AsyncTask asyncTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                Object object = null;
                Map<String, String> sampleMap = m_blueManager.get1F01();
                if (!checkError(sampleMap.get("0000"))) {/**失败直接返回*/
                    object = false;
                } else {
                    String sn = SharedFile.getStringData(m_ctx, "SN");
                    String response = "";
                    if (Global.isEmpty(sn) || !sn.equals(sampleMap.get("01"))) {
                        Map<String, String> map = new HashMap<>();
                        map.put("sn", sampleMap.get("01"));
                        map.put("encDeviceInf", sampleMap.get("02"));
                        map.put("encTkey", sampleMap.get("03"));
                        response = ServiceImp.getInstance().onUpgrade(m_ctx, map);
                    } else {
                        response = SharedFile.getStringData(m_ctx, "UPGRADE");
                    }
                    UpGradeEntity upGradeEntity = new UpGradeEntity(response);
                    object = upGradeEntity;
                    if (Global.isEmpty(upGradeEntity.getCode())) {
                        object = response;
                    } else if ("10000".equals(upGradeEntity.getCode())) {
                        if (!Global.isEmpty(upGradeEntity.getEncFirmwareData())
                                && upGradeEntity.digestSHA() && !Global.isEmpty(upGradeEntity.getVersion())
                                && !upGradeEntity.getVersion().equals(sampleMap.get("04"))
                                ) {
                            SharedFile.putStringData(m_ctx, "VERSION", upGradeEntity.getVersion());
                            SharedFile.putStringData(m_ctx, "UPGRADE", response);
                            SharedFile.putStringData(m_ctx, "SN", sampleMap.get("01"));
                        } else {
                            object = "103";
                        }
                    }
                }
                return object;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                isTransfering = false;
                if (o == null) {
                    iResult.onFail("104");
                    return;
                }
                if (o instanceof Boolean && !(Boolean) o) {
                    return;
                }
                if (o instanceof String && !checkRes(o.toString(), iResult)) {
                    return;
                }
                if (o instanceof UpGradeEntity) {
                    UpGradeEntity entity = (UpGradeEntity) o;
                    if (!"10000".equals(entity.getCode())) {
                        SharedFile.clear(m_ctx);
                        iResult.onFail(entity.getPrompt() + "(" + entity.getCode() + ")");
                    } else {
                        iResult.onSuccess();
                    }
                } else {
                    SharedFile.clear(m_ctx);
                }
            }
        };
        asyncTask.execute();
    }

    private boolean checkRes(String res, IResult iResult) {
        boolean bRes = true;
        if (Global.isEmpty(res + "")) {
            iResult.onFail("101");
            return false;
        }
        switch (res) {
            case "100":
            case "102":
            case "500":
            case "103":
                iResult.onFail(res);
                SharedFile.clear(m_ctx);
                bRes = false;
                break;
        }
        return bRes;
    }

    /*************************
     * @Description:直发接口
     * @Return:
     *************************/
    public void sendData(final IResult iResult) {
        DCCharUtils.showLogD(TAG, "enter sendData ......");
        if (checkPOSStatus()) {
            return;
        }
        isTransfering = true;
        AsyncTask asyncTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                String spRes = SharedFile.getStringData(m_ctx, "UPGRADE");
                UpGradeEntity entity = new UpGradeEntity(spRes);
                String cosData = entity.getEncFirmwareData();
                Map<String, String> map = m_blueManager.get1F02(entity.getEncFirmwareData().length() / 2, entity.getDataLength(),
                        entity.getSignData(), entity.getVersion(), entity.getFileSHA1());

                if (!checkError(map.get("0000"))) {/**失败直接返回*/
                    SharedFile.clear(m_ctx);
                    return map;
                }
                int addNum = 1024;
                int cosLen = cosData.length();
                int curLen = 0;
                publishProgress(curLen, cosLen / 2);

                if ((cosLen % addNum) > 0) {
                    cosLen = (cosLen / addNum) + 1;
                } else {
                    cosLen = cosLen / addNum;
                }
                map = null;
                for (int i = 0; i < cosLen; ) {
                    map = sendData(addNum, cosData, i);
                    String serial = map.get("0000");
                    if ("0000".equals(serial)) {
                        if (cosData.length() > (i + 1) * addNum) {
                            publishProgress((curLen + ((i + 1) * addNum)) / 2, cosData.length() / 2);
                        } else {
                            publishProgress(cosData.length() / 2, cosData.length() / 2);
                        }
                        DCCharUtils.showLog(TAG, "------------" + i);
                        i++;
                    } else if ("3045".equals(serial)) {
                        //重发当前数据包
                    } else {
                        checkError(map.get("0000"));
                        break;
                    }
                }
                return map;
            }

            @Override
            protected void onProgressUpdate(Object[] values) {
                super.onProgressUpdate(values);
                iResult.onProgress(Integer.parseInt(values[0].toString()), Integer.parseInt(values[1].toString()));
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                isTransfering = false;
                if (o instanceof Map)
                    onSendFinish((Map<String, String>) o, iResult);
            }

            private Map<String, String> sendData(int addNum, String cosData, int i) {
                Map<String, String> map = null;
                if (cosData.length() > (i + 1) * addNum) {
                    map = m_blueManager.sendBinData(cosData.substring(i * addNum, (i + 1) * addNum));
                } else {
                    map = m_blueManager.sendBinData(cosData.substring(i * addNum, cosData.length()));
                }
                return map;
            }

            private void onSendFinish(Map<String, String> map, IResult iResult) {
                String serial = map.get("0000");
                String msg = "";
                final Map<String, String> messageMap = new HashMap<>();
                switch (serial) {
                    case "0007":
                        msg = "10001";
                        break;
                    case "4130":
                        msg = "10002";
                        break;
                    case "4131":
                        msg = "10003";
                        break;
                    case "4132":
                        msg = "10004";
                        break;
                    case "4133":
                        msg = "10005";
                        break;
                    case "4134":
                        msg = "10006";
                        break;
                    case "4135":
                        msg = "10007";
                        break;
                }
                messageMap.put("sn", SharedFile.getStringData(m_ctx, "SN"));
                messageMap.put("isEnc", "0");
                messageMap.put("encTkey", "");
                messageMap.put("result", msg);
                if ("0000".equals(serial)) {
                    messageMap.put("result", map.get("02"));
                    messageMap.put("encTkey", map.get("03"));
                    messageMap.put("isEnc", "1");
                    iResult.onSuccess();
                    SharedFile.clear(m_ctx);
                } else {
                    iResult.onFail(serial);
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ServiceImp.getInstance().onNotify(m_ctx, messageMap);
                    }
                }).start();
            }
        };
        asyncTask.execute();
    }

    /***************************
     * @Description:更换蓝牙列表
     ***************************/
    private void changeList() {
        try {
            list.clear();
            if (m_blueManager != null) {
                List<DcBleDevice> t_list = m_blueManager.getDeviceList();
                for (DcBleDevice t_device : t_list) {
                    DCCharUtils.showLogE(TAG, "address::" + t_device.getAddress());
                    list.add(t_device);
                }
            }
        } catch (Exception e) {
            DCCharUtils.showLogE(TAG, e.getMessage());
            e.printStackTrace();
        }
    }

    /***************************
     * @Description:扫描回调
     ***************************/
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1001:
                    if (m_swiperControllerListener != null)
                        m_swiperControllerListener.onDeviceConnected();
                    break;
                case 1002:
                    isTransfering = false;
                    if (m_swiperControllerListener != null)
                        m_swiperControllerListener.onDeviceConnectedFailed();
                    break;
                case 1004:
                    isTransfering = false;
                    DCCharUtils.showLogD(TAG, "DcConstant.STATE_DISCONNECTED");
                    if (m_swiperControllerListener != null)
                        m_swiperControllerListener.onDeviceDisconnected();
                    break;
                case 1063:
                    DCCharUtils.showLogD(TAG, "DcConstant.STATE_SCAN_SUCCESS");
                    if (m_swiperControllerListener != null)
                        m_swiperControllerListener.onDeviceListRefresh(list);
                    break;
                case 1064:
                    DCCharUtils.showLogD(TAG, "DcConstant.STATE_SCAN_OVER");
                    if (m_swiperControllerListener != null)
                        m_swiperControllerListener.onDeviceScanStopped();
                    break;
                case 1003:
                    isTransfering = false;
                    if (m_swiperControllerListener != null)
                        m_swiperControllerListener.onWaitingForDevice();
                    break;

                case CLOSEDEVICE_ONCANCEL:
                    if (m_swiperControllerListener != null)
                        m_swiperControllerListener.onPressCancelKey();
                    break;
                case CLOSEDEVICE_ONICREAD:
                    if (m_swiperControllerListener != null)
                        m_swiperControllerListener.onNeedInsertICCard();
                    break;
                case CLOSEDEVICE_ONSWIPING:
                    if (m_swiperControllerListener != null)
                        m_swiperControllerListener.onDetectedCard();
                    break;
                case CLOSEDEVICE_ONTIMEOUT:
                    if (m_swiperControllerListener != null)
                        m_swiperControllerListener.onTimeout();
                    break;
                case CLOSEDEVICE_ONRETURNDEVICEINFO:
                    m_swiperControllerListener.onReturnDeviceInfo(returnDevinfos);
                    break;

                case 1022:
                    isTransfering = false;
                    cardInfos = getTrackInfoTLV(resMap);
                    if (cardInfos != null) {
                        m_cardType = CARDTYPE_MAG;
                        cardInfos.put(DCSWIPER_RETURN_MAP_KEY_CRADTYPE, "1");
                        cardInfos.put(DCSWIPER_RETURN_MAP_KEY_ICCARDFLAG, "1");
                        if (m_swiperControllerListener != null) {
                            m_swiperControllerListener.onReturnCardInfo(cardInfos);
                        }
                    }
                    break;
                case 1070:
                    isTransfering = false;
                    cardInfos = dealPBOCTransTLV(resMap);
                    if (cardInfos != null) {
                        m_cardType = CARDTYPE_ICGD;
                        cardInfos.put(DCSWIPER_RETURN_MAP_KEY_CRADTYPE, "0");
                        cardInfos.put(DCSWIPER_RETURN_MAP_KEY_ICCARDFLAG, "3");
                        if (m_swiperControllerListener != null) {
                            m_swiperControllerListener.onReturnCardInfo(cardInfos);
                        }
                    }
                    break;
                case 1026:
                    isTransfering = false;
                    cardInfos = dealPBOCTransTLV(resMap);
                    if (cardInfos != null) {
                        m_cardType = CARDTYPE_IC;
                        cardInfos.put(DCSWIPER_RETURN_MAP_KEY_CRADTYPE, "0");
                        cardInfos.put(DCSWIPER_RETURN_MAP_KEY_ICCARDFLAG, "2");
                        if (m_swiperControllerListener != null) {
                            m_swiperControllerListener.onReturnCardInfo(cardInfos);
                        }
                    }
                    break;
                case 1032:
                    isTransfering = false;
                    dealPinBlockForListener(resMap);
                    break;
            }
        }
    };

    /***************************
     * @Description:错误回调
     ***************************/
    private Handler errorHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (m_swiperControllerListener != null)
                m_swiperControllerListener.onError(msg.what);
            switch (msg.what) {
                case DCSWIPER_ERROR_TRANSMITING:
                    break;
                default:
                    isTransfering = false;
                    break;
            }
        }
    };

    /*****************************开始交易后回调**************************/
    //按下取消键
    private static final int CLOSEDEVICE_ONCANCEL = 1071;
    //超时
    private static final int CLOSEDEVICE_ONTIMEOUT = 1068;
    //需要插入IC卡
    private static final int CLOSEDEVICE_ONICREAD = 1069;
    //检测到卡片
    private static final int CLOSEDEVICE_ONSWIPING = 1067;
    //获得设备信息
    private static final int CLOSEDEVICE_ONRETURNDEVICEINFO = 1065;


    private static final int CARDTYPE_MAG = 0x01;
    private static final int CARDTYPE_IC = 0x02;
    private static final int CARDTYPE_ICGD = 0x03;
    private static final int DC_TRANSTYPE_PBOC_SALE = 2;
    private static final int DC_TRANSTYPE_MSR_ICC_SALE = 4;

    /**
     * @param tMap 开启刷卡器返回的数据
     * @Description:开启刷卡器刷卡和处理卡片信息
     */
    private int dealOpenDevice(Map<String, String> tMap) {
        DCCharUtils.showLogD(TAG, "dealOpenDevice...");
        int status = 0;
        if (null == resMap) {
            DCCharUtils.showLogD(TAG, "dealOpenDevice...resMap is null");
            errorHandler.sendEmptyMessage(DCSWIPER_ERROR_FAILED);
        } else {
            String state = tMap.get("0000");
            if (checkError(state)) {
                String str01 = tMap.get("01");

                if (null != str01) {
                    if (str01.charAt(0) == '\u0002') { //IC
                        status = CARDTYPE_IC;
                    } else if (str01.charAt(0) == '\u0001') { //mag
                        status = CARDTYPE_MAG;
                    } else if (str01.charAt(0) == '\u0003') {
                        status = CARDTYPE_ICGD;
                    } else if (str01.charAt(0) == '\u0004') { //取消
                        mHandler.sendEmptyMessage(CLOSEDEVICE_ONCANCEL);
                        return status;
                    }
                    mHandler.sendEmptyMessage(CLOSEDEVICE_ONSWIPING);
                }
                String ksnValue = tMap.get("02");
                if (null != ksnValue) {
                    DcConstant.MACKey = ksnValue;
                }
            }
        }
        return status;
    }

    /*************************************刷磁条卡**************************************/
    /**
     * @param
     * @return
     * @description: 磁条卡刷卡结果处理
     */
    private Map<String, String> getTrackInfoTLV(Map<String, String> tMap) {
        DCCharUtils.showLogD(TAG, "getTrackInfoTLV...");
        Map<String, String> upcardinfo = new HashMap<>();

        String state = tMap.get("0000");
        if (checkError(state)) {
            String str01 = tMap.get("01");
            if (null != str01 && !"00".equals(str01)) {//失败
                m_swiperControllerListener.onError(DCSWIPER_ERROR_READ_CARDNUMBER);
                return null;
            }

            String str04 = tMap.get("04");
            if (null != str04) {   //随机数
                if (m_cardNumber == null) {
                    m_swiperControllerListener.onError(DCSWIPER_ERROR_READ_CARDNUMBER);
                    return null;
                }
                upcardinfo.put(DCSWIPER_RETURN_MAP_KEY_RANDOM, str04);
            }

            String str05 = tMap.get("05");
            if (null != str05) {   //卡号
                m_cardNumber = str05.replaceAll("F", "");
                if (m_cardNumber == null) {
                    m_swiperControllerListener.onError(DCSWIPER_ERROR_READ_CARDNUMBER);
                    return null;
                }

                upcardinfo.put(DCSWIPER_RETURN_MAP_KEY_CARDNUMBER, m_cardNumber);
            }

            String str06 = tMap.get("06");
            if (null != str06) {   //有效期
                if (str06.length() > 4) {
                    upcardinfo.put(DCSWIPER_RETURN_MAP_KEY_EXPIRED, str06.substring(0, 4));
                } else {
                    upcardinfo.put(DCSWIPER_RETURN_MAP_KEY_EXPIRED, str06);
                }
            } else {
                upcardinfo.put(DCSWIPER_RETURN_MAP_KEY_EXPIRED, "00");
            }

            String str08 = tMap.get("08");
            if (null != str08 && (null == str08 || "00".equals(str08) || "FF".equals(str08))) { //二磁道
                m_swiperControllerListener.onError(DCSWIPER_ERROR_READ_TRACK2);
                return null;
            }

            String str09 = tMap.get("09");
            if (null != str09 && (null == str09 || "00".equals(str09) || "FF".equals(str09))) { //三磁道
                //三磁道异常时不作处理
            }

            String str0A = tMap.get("0A");
            if (null != str0A && str0A.length() > 0) {
                upcardinfo.put(DCSWIPER_RETURN_MAP_KEY_TRACK2, str0A);
                upcardinfo.put(DCSWIPER_RETURN_MAP_KEY_TRACK2LENGTH, String.valueOf(str0A.length()));
            }

            String str0B = tMap.get("0B");
            if (null != str0B && str0B.length() > 0) {
                upcardinfo.put(DCSWIPER_RETURN_MAP_KEY_TRACK3, str0B);
                upcardinfo.put(DCSWIPER_RETURN_MAP_KEY_TRACK3LENGTH, String.valueOf(str0B.length()));
            }

            upcardinfo.put(DCSWIPER_RETURN_MAP_KEY_NEEDPIN, "01");

            if (Global.isEmpty(tMap.get(DCSWIPER_RETURN_MAP_KEY_TAG59))) {
                upcardinfo.put(DCSWIPER_RETURN_MAP_KEY_TAG59, "");
            } else {
                upcardinfo.put(DCSWIPER_RETURN_MAP_KEY_TAG59, tMap.get(DCSWIPER_RETURN_MAP_KEY_TAG59));
            }
        } else {
            upcardinfo = null;
        }
        return upcardinfo;
    }

    /*************************************2、算MAC**************************************/
    private String dealMacTLV(Map<String, String> tMap) {
        DCCharUtils.showLogD(TAG, "dealMacTLV...");

        String mac = null;
        if (null == tMap) {
            errorHandler.sendEmptyMessage(DCSWIPER_ERROR_FAILED);
            return mac;
        }
        String state = tMap.get("0000");
        if (checkError(state)) {
            mac = tMap.get("01");
        }
        return mac;
    }
    /*************************************2、算MAC END**************************************/

    /*************************************3-1、PIN加密**************************************/
    private String dealPinBlock(Map<String, String> tMap) {
        DCCharUtils.showLogD(TAG, "dealPinBlock...");

        String pinBlock = null;
        if (null == tMap) {
            errorHandler.sendEmptyMessage(DCSWIPER_ERROR_FAILED);
            return pinBlock;
        }
        String state = tMap.get("0000");
        if (checkError(state)) {
            pinBlock = tMap.get("01");
        }
        return pinBlock;
    }
    /*************************************3-1、PIN加密 END**************************************/

    /*************************************4、PBOC 标准交易**************************************/

    /**
     * @param
     * @return
     * @description:处理PBOC标准交易
     */
    private Map<String, String> dealPBOCTransTLV(Map<String, String> tMap) {
        DCCharUtils.showLogD(TAG, "dealPBOCTransTLV...");
        Map<String, String> iccardinfo = new HashMap<>();
        String state = tMap.get("0000");
        if (checkError(state)) {
            String str57 = tMap.get("57");
            if (null == str57) { //没返回2磁道
                m_swiperControllerListener.onError(DCSWIPER_ERROR_READ_TRACK2);
                return null;
            }

            iccardinfo.put(DCSWIPER_RETURN_MAP_KEY_TRACK2LENGTH, String.valueOf(str57.length()));
            iccardinfo.put(DCSWIPER_RETURN_MAP_KEY_TRACK2, str57);

            String strDF75 = tMap.get("DF75");
            if (null != strDF75) {
                if ("09".equals(strDF75)) {
                    String region_55_Str = tMap.get("55");
                    DCCharUtils.showLogD(TAG, "region_55_Str length::" + (region_55_Str == null ? 0 : region_55_Str.length()));
                    iccardinfo.put(DCSWIPER_RETURN_MAP_KEY_ICDATA, region_55_Str);
                    iccardinfo.put(DCSWIPER_RETURN_MAP_KEY_NEEDPIN, "01");//IC卡交易是否输入密码标示为是
                } else if ("03".equals(strDF75)) {
                    String region_55_Str = tMap.get("55");
                    DCCharUtils.showLogD(TAG, "region_55_Str length::" + (region_55_Str == null ? 0 : region_55_Str.length()));
                    iccardinfo.put(DCSWIPER_RETURN_MAP_KEY_ICDATA, region_55_Str);
                    iccardinfo.put(DCSWIPER_RETURN_MAP_KEY_NEEDPIN, "00");//IC卡交易是否输入密码标示为否
                } else if ("02".equals(strDF75)) {//拒绝
                    m_swiperControllerListener.onError(DCSWIPER_ERROR_TRANS_REFUSE);
                    return null;
                } else if ("05".equals(strDF75)) {//服务不允许 交易拒绝
                    m_swiperControllerListener.onError(DCSWIPER_ERROR_TRANS_SERVICE_NOTALLOW);
                    return null;
                } else { //交易异常
                    m_swiperControllerListener.onError(DCSWIPER_ERROR_TRANS_EXCEPTION);
                    return null;
                }
            }

            String str5A = tMap.get("5A");
            if (null != str5A) { //有应用帐号
                m_cardNumber = str5A.replaceAll("F", "");
                if (m_cardNumber == null || "".equals(m_cardNumber)) {//无应用帐号
                    m_swiperControllerListener.onError(DCSWIPER_ERROR_READ_CARDNUMBER);
                    return null;
                } else {
                    iccardinfo.put(DCSWIPER_RETURN_MAP_KEY_CARDNUMBER, m_cardNumber);
                }
            }

            String str5F34 = tMap.get("5F34");
            if (null != str5F34 && (!"".equals(str5F34))) {
                iccardinfo.put(DCSWIPER_RETURN_MAP_KEY_CRDSQN, str5F34);
            } else {
                iccardinfo.put(DCSWIPER_RETURN_MAP_KEY_CRDSQN, "00");//卡序列号
            }

            String str5F24 = tMap.get("5F24");
            if (null != str5F24 && (!"".equals(str5F24))) {   //有效期
                if (str5F24.length() > 4) {
                    iccardinfo.put(DCSWIPER_RETURN_MAP_KEY_EXPIRED, str5F24.substring(0, 4));
                } else {
                    iccardinfo.put(DCSWIPER_RETURN_MAP_KEY_EXPIRED, str5F24);
                }
            } else {
                iccardinfo.put(DCSWIPER_RETURN_MAP_KEY_EXPIRED, "00");
            }

            if (Global.isEmpty(tMap.get(DCSWIPER_RETURN_MAP_KEY_TAG59))) {
                iccardinfo.put(DCSWIPER_RETURN_MAP_KEY_TAG59, "");
            } else {
                iccardinfo.put(DCSWIPER_RETURN_MAP_KEY_TAG59, tMap.get(DCSWIPER_RETURN_MAP_KEY_TAG59));
            }
        } else {
            iccardinfo = null;
        }
        return iccardinfo;
    }
    /*************************************4、PBOC 标准交易 END**************************************/

    /*************************************5-1、回调返回PIN加密**************************************/
    private void dealPinBlockForListener(Map<String, String> tMap) {
        DCCharUtils.showLogD(TAG, "dealPinBlockForListener...");
        if (null == tMap) {
            m_swiperControllerListener.onError(DCSWIPER_ERROR_FAILED);
        } else {
            String state = tMap.get("0000");
            if (checkError(state)) {
                String str01 = tMap.get("01");
                if (null != str01) {
                    if (str01.equals("00")) {//结束交易
                        m_swiperControllerListener.onPressCancelKey();
                    } else {
                        String pinBlock = tMap.get("02");
                        if (pinBlock == null) {
                            m_swiperControllerListener.onError(DCSWIPER_ERROR_FAILED);
                        } else {
                            m_swiperControllerListener.onReturnPinBlock(pinBlock);
                        }
                    }
                }
            }
        }
    }
    /*************************************5-1、回调返回PIN加密 END**************************************/

    /******************************错误处理********************************************/
    private boolean checkError(String state) {
        boolean bool = false;
        if ("0001".equals(state)) {
            errorHandler.sendEmptyMessage(DCSWIPER_ERROR_FAILED);
        } else if ("0002".equals(state)) {
            mHandler.sendEmptyMessage(CLOSEDEVICE_ONTIMEOUT);
        } else if ("0003".equals(state)) {
            errorHandler.sendEmptyMessage(DCSWIPER_ERROR_OPERATE_CARD);
        } else if ("0005".equals(state)) {
            mHandler.sendEmptyMessage(CLOSEDEVICE_ONICREAD);
        } else if ("0006".equals(state)) {
            //0006 不作处理
        } else if ("0000".equals(state)) {
            bool = true;
        }
        return bool;
    }

    /******************************错误处理 end********************************************/

    /******************************是否蓝牙连接正常********************************************/
    private boolean checkPOSStatus() {
        if (!isConnected()) {
            mHandler.sendEmptyMessage(1003);
            return true;
        } else if (isTransfering) {
            errorHandler.sendEmptyMessage(DCSWIPER_ERROR_TRANSMITING);
            return true;
        }
        return false;
    }

    public boolean isTransfering() {
        return isTransfering;
    }

    //连接好的蓝牙设备
    public DcBleDevice getConnectDevice() {
        return m_blueManager.getConnectedDevice();
    }

    public void check21(final IResult iResult) {
        DCCharUtils.showLogD(TAG, "enter checkRefresh ......");
        if (checkPOSStatus()) {
            return;
        }
        isTransfering = true;
        AsyncTask asyncTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                Object object = null;
                String sn = "", platformId = "", randomNum = "", encTerminal = "";
                Map<String, String> tMap = m_blueManager.get59();
                if (tMap != null) {
                    randomNum = tMap.get("02");//随机数
                    encTerminal = tMap.get("03");
                }
                Map<String, String> deviceMap = getDeviceInfoData();
                if (deviceMap != null) {
                    sn = deviceMap.get("07");
                    platformId = deviceMap.get("0E");
                    if (!Global.isEmpty(platformId)) {//取前四位
                        platformId = platformId.substring(0, 4);
                    }
                }
                Map<String, String> map = new HashMap<>();
                map.put("sn", sn);
                map.put("platformId", platformId);
                map.put("randomNum", randomNum);
                map.put("encTerminal", encTerminal);

                String response = ServiceImp.getInstance().onCheck21(m_ctx, map);
                UpGradeEntity upGradeEntity = new UpGradeEntity(response);
                if (Global.isEmpty(upGradeEntity.getCode())) {
                    object = response;
                } else {
                    object = upGradeEntity;
                }
                return object;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                isTransfering = false;
                if (o == null) {
                    iResult.onFail("104");
                    return;
                }
                if (o instanceof String && !checkRes(o.toString(), iResult)) {
                    return;
                }
                if (o instanceof UpGradeEntity) {
                    UpGradeEntity entity = (UpGradeEntity) o;
                    if (!"10000".equals(entity.getCode())) {
                        iResult.onFail(entity.getCode());
                    } else {
                        iResult.onSuccess();
                    }
                }
            }
        };
        asyncTask.execute();
    }
}
