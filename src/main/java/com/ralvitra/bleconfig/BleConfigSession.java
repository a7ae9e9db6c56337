/*
 * Runs the phone side of a BLE Wi-Fi provisioning exchange. parseReceivedData handles each packet
 * from the device, and the state field, which holds the command code last sent, decides what goes
 * out next. After a connect-confirm packet the session sends the MTU. On each following ACK it
 * sends the SSID, then the password, then a device-info packet for devices that reported a
 * third-party model, pausing for a model lookup through BleConfigManager where needed. Once the
 * data is sent it repeats a device-search packet every second on a single-thread executor until a
 * search reply, possibly split across notifications and rebuilt here, is parsed and passed to the
 * manager. Outgoing packets larger than the MTU are split into serial-numbered pieces, and
 * extractWifiMac separately reads a Wi-Fi MAC from advertising data.
 */
package com.ralvitra.bleconfig;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 配置会话，负责数据的打包发送和解包,
 */

public class BleConfigSession {

    private static final String TAG = BleConfigSession.class.getSimpleName();

    // 低功耗蓝牙配网关键的三个UUID，格式为8位或者4位

    private final String SHORT_UUID_A00A = "A00A";

    private final String SHORT_UUID_B002 = "B002";
    private final String SHORT_UUID_B003 = "B003";

    // 命令码
    private final int CMD_ACK = 0X00;
    /**
     * These codes also serve as values of state, which holds the command last sent, so checks such
     * as state > CMD_PASSWORD depend on their numeric order.
     */
    private final int CMD_CONNECT_CONFIRM = 0X01;
    private final int CMD_SET_MTU = 0X02;
    private final int CMD_SSID = 0X03;
    private final int CMD_PASSWORD = 0X04;
    private final int CMD_DEVICE_INFO = 0X05;
    private final int CMD_CANCEL = 0X06;

    private final int CMD_DEVICE_SEARCH = 0X07;
    private final int CMD_SEARCH_REPLY = 0X08;

    private final int CMD_CONN_STATUS = 0X09;


    // 4位UUID的长度
    private final int SHORT_UUID_LENGTH = 4;
    // 8位UUID的长度
    private final int LONG_UUID_LENGTH = 8;

    // 蓝牙SIG组织规定的短UUID前缀
    private final String SHORT_UUID_PREFIX = "0000";

    // 蓝牙SIG组织规定的短UUID后缀
    private final String UUID_SUFFIX = "-0000-1000-8000-00805f9b34fb";

    private final int MAC_REPLY_MIN_LENGTH = 17;

    private final int SEARCH_REPLY_MIN_LENGTH = 19;
    // 设备搜索请求结构体
    private DeviceSearchRequest searchRequest = new DeviceSearchRequest();
    // 设备搜索线程
    private ScheduledThreadPoolExecutor searchExecutor;

    // 获取wifi Mac地址，从扫描得到的数据的位置偏移
    private final int WIFI_MAC_OFFSET = 12;

    // 获取Wifi Mac地址，最小长度
    private final int WIFI_MAC_MIN_LENGTH = WIFI_MAC_OFFSET + 6;

    // 配置流程的状态，根据不同的状态，去下发不同的数据
    private int state;

    /**
     * Set when the connect-confirm packet has config type 1 and a nonzero five-byte third-party
     * model. It makes the MTU ACK start a model lookup and adds the device-info step after the
     * password.
     */
    private boolean thirdModelReceived = false;

    // 蓝牙配置的SSID
    private String ssid;
    // 蓝牙配置的SSID 密码
    private String password;
    // 设备搜索使用的设备型号
    private String deviceModel;

    // 得到配置类型
    private byte configType;
    // 得到密钥加密类型
    private  byte encryptType;
    // 得到第三方型号
    private String thirdPartyModel;
    // 连接确认包最后一个字节的标记
    private byte thirdModelFlag;

    // 设备型号信息，包含 deviceModel 和 devicePin
    private DeviceModelInfo deviceModelInfo;

    // 设备搜索回复分包的缓存，用于合包
    private byte[] pendingPacket;
    /**
     * Number of bytes of pendingPacket filled so far; reassembly is complete when it reaches
     * pendingPacket.length.
     */
    private int pendingLength;
    /**
     * Serial of the last sub-packet accepted. The next one must carry pendingSeq + 1, so the first
     * continuation must carry 1.
     */
    private int pendingSeq;

    // 是否检查configType为1的设备型号的标志
    private boolean modelCheckEnabled = false;


    /**
     * Expands the short UUID through toFullUuid, e.g. "A00A" becomes
     * "0000A00A-0000-1000-8000-00805f9b34fb".
     */
    public String getUuidA00A() {
        return toFullUuid(SHORT_UUID_A00A);
    }

    public String getUuidB002() {
        return toFullUuid(SHORT_UUID_B002);
    }

    public String getUuidB003() {
        return  toFullUuid(SHORT_UUID_B003);
    }

    /**
     * With model checking on, deviceModel is left unchanged here and is filled later by
     * sendDeviceModelInfo. The search request gets the passed model either way.
     */
    public void setConfigInfo(String ssid, String password, String deviceModel, boolean enableModelCheck) {
        LogHelper.log(TAG, "setConfigInfo deviceModel: " + deviceModel + "," + enableModelCheck);
        this.ssid = ssid;
        this.password = password;
        this.searchRequest.setDeviceModel(deviceModel);
        modelCheckEnabled = enableModelCheck;
        // 不检查型号时直接使用传入的设备型号
        if (!enableModelCheck) {
            this.deviceModel = deviceModel;
        }
    }


    /**
     * Entry point for each packet received from the device. Every packet except a reassembly
     * continuation must start with a flag byte, a command code and a length byte.
     */
    public void parseReceivedData(byte[] rawReceivedData) {

        if (rawReceivedData != null) {

            LogHelper.log(TAG, "parseData data : " + ByteUtil.toHexString(rawReceivedData));
            // While a split search reply is being rebuilt, each incoming packet is taken as its
            // next piece, without looking at any command byte.
            if (state == CMD_DEVICE_SEARCH && null != pendingPacket) {
                accumulatePacket(rawReceivedData);
                return;
            }

            // Fewer than three bytes cannot hold the header, so the whole configuration is
            // reported as failed.
            if (rawReceivedData.length < 3) {
                LogHelper.log(TAG, "onReceiveData 数据长度错误 : " + rawReceivedData.length);
                BleConfigManager.instance().sendConfigStatus(BleNetConfig.ConfigMessage.CONFIG_FAIL);
                return;
            }

            byte flag = rawReceivedData[0];
            int cmd = rawReceivedData[1];
            switch (cmd) {

                case CMD_CONN_STATUS:
                    // Byte 2 is the payload length and byte 3 the status. Status updates are
                    // forwarded only once state is past CMD_PASSWORD.
                    if (rawReceivedData[2] >= 0x01 && rawReceivedData.length > 3) {
                        byte status = rawReceivedData[3];
                        LogHelper.log(TAG, "接收到 设备连接状态 : " + status);
                        if (state > CMD_PASSWORD) {
                            if (status == 0x00) {
                                BleConfigManager.instance().sendConfigStatus(BleNetConfig.ConfigMessage.DEVICE_CONNING_WIFI);
                            } else if (status == 0x01) {
                                BleConfigManager.instance().sendConfigStatus(BleNetConfig.ConfigMessage.DEVICE_CONNING_SERVER);
                            } else if (status == 0x02) {
                                BleConfigManager.instance().sendConfigStatus(BleNetConfig.ConfigMessage.DEVICE_CONN_SERVER_SUCCESS);
                            }
                        }
                    }
                    break;

                case CMD_SEARCH_REPLY:
                    // 接收到搜索设备后返回的设备信息
                    LogHelper.log(TAG, "接收到 设备发现回复");
                    if (state == CMD_DEVICE_SEARCH) {
                        // 回复包的第三个字节是数据长度，收到的数据可能不完整
                        byte rspLength = rawReceivedData[2];
                        // Example: a length byte of 30 needs 33 bytes. If only 20 arrive, a
                        // 33-byte buffer is created, the 20 bytes are copied in and pendingLength
                        // is set to 20.
                        if (rawReceivedData.length < rspLength + 3) {
                            // 这里因为是分包，所以认为接收到的报文就是第一段起始数据，直接添加进缓存
                            pendingPacket = new byte[rspLength + 3];
                            pendingSeq = 0;
                            pendingLength = rawReceivedData.length;
                            System.arraycopy(rawReceivedData, 0, pendingPacket, 0, rawReceivedData.length);
                        } else {
                            // 数据完整，直接解析
                            handleSearchReply(rawReceivedData);
                        }
                    }
                    break;

                case CMD_ACK:
                    LogHelper.log(TAG, "接收到 ack");
                    // An ACK is read according to state, that is, by which packet it confirms. In
                    // any other state, including -1 after reset, it is ignored.
                    if (state == CMD_SET_MTU) {
                        // MTU设置得到确认后，根据标记结束配置、获取第三方型号信息或发送SSID
                        if (thirdModelFlag == 0X01) {
                            // A flag of 1 from the confirm packet ends the data transfer right
                            // after the MTU and goes straight to searching.
                            BleConfigManager.instance().sendConfigStatus(BleNetConfig.ConfigMessage.CONFIG_SUCCESS);
                            // 开始搜索设备
                            beginSearchLoop();
                        } else if (thirdModelReceived) {
                            LogHelper.log(TAG, "调用getDeviceModelInfoByThirdModel");
                            // The flow pauses here until sendDeviceModelInfo is called with the
                            // looked-up model and PIN; that call then sends the SSID.
                            BleConfigManager.instance().getDeviceModelInfoByThirdModel(thirdPartyModel);
                        } else {
                            LogHelper.log(TAG, "发送ssid");

                            state = CMD_SSID;
                            sendPacket(createPacket(CMD_SSID));
                        }
                    } else if (state == CMD_SSID) {
                        LogHelper.log(TAG, "发送pwd");
                        state = CMD_PASSWORD;
                        sendPacket(createPacket(CMD_PASSWORD));
                    } else if (state == CMD_PASSWORD) {
                        // Devices with a third-party model also need the device-info packet built
                        // from deviceModelInfo.
                        if (thirdModelReceived) {
                            LogHelper.log(TAG, "发送设备信息包");

                            state = CMD_DEVICE_INFO;
                            sendPacket(createPacket(CMD_DEVICE_INFO));
                        } else {
                            LogHelper.log(TAG, "发送数据完成");
                            BleConfigManager.instance().sendConfigStatus(BleNetConfig.ConfigMessage.CONFIG_SUCCESS);

                            // 配网数据发送完成后开始搜索设备
                            beginSearchLoop();
                        }
                    } else if (state == CMD_DEVICE_INFO) {
                        LogHelper.log(TAG, "发送数据完成");
                        BleConfigManager.instance().sendConfigStatus(BleNetConfig.ConfigMessage.CONFIG_SUCCESS);

                        // 配网数据发送完成后开始搜索设备
                        beginSearchLoop();
                    }
                    break;

                // Handled in any state; it starts or restarts the sequence by sending the MTU.
                case CMD_CONNECT_CONFIRM:
                    LogHelper.log(TAG, "接收到 连接确认包，发送连接确认回复");
                    // 格式：flag(1) | 命令码(1) | 长度(1) | 配置类型(1) | 加密类型(1) | 第三方型号(5) | ... | 标记(1)
                    int packetLength = rawReceivedData[2];

                    // Needs at least the config type and encryption type. Shorter payloads skip
                    // parsing, and configType and encryptType keep their earlier values.
                    if (packetLength >= 0x02 && rawReceivedData.length >= 5) {
                        configType = rawReceivedData[3];
                        encryptType = rawReceivedData[4];
                        boolean hasThirdModel = false;
                        StringBuilder model = new StringBuilder();

                        // The model counts as present only if one of bytes 5 to 9 is nonzero; each
                        // byte is cast directly to a char.
                        if (packetLength >= 0x7 && rawReceivedData.length >= 10) {
                            for (int i = 0; i < 5; i++) {
                                if (rawReceivedData[5 + i] != 0x00) {
                                    hasThirdModel = true;
                                    break;
                                }
                            }
                            if (hasThirdModel) {
                                for (int i = 5; i < 10; i++) {
                                    model.append((char) rawReceivedData[i]);
                                }
                            }

                            // The flag is the last payload byte, at index 3 + packetLength - 1.
                            // For example, packetLength 8 puts it at index 10, and it is read only
                            // if the array reaches that far.
                            if (packetLength >= 0x08) {
                                if (3 + packetLength - 1 < rawReceivedData.length) {
                                    thirdModelFlag = rawReceivedData[3 + packetLength - 1];
                                }
                            }
                        }
                        LogHelper.log(TAG, "配置类型，加密类型，第三方型号, mGotSsid：" + configType + "," + encryptType + "," + model.toString() + "," + thirdModelFlag);

                        // 配置类型为1且没有第三方型号时，开启型号检查则返回型号错误
                        if (configType == 0x01) {
                            if (hasThirdModel) {
                                thirdModelReceived = true;
                                thirdPartyModel = model.toString();
                            } else {
                                // Returning here skips the MTU packet, so the exchange stops with
                                // the model error.
                                if (modelCheckEnabled) {
                                    BleConfigManager.instance().sendConfigStatus(BleNetConfig.ConfigMessage.DEVICE_MODEL_ERROR);
                                    return;
                                }
                            }
                        }
                        if (configType == 0x01 && hasThirdModel) {
                            thirdModelReceived = true;
                            thirdPartyModel = model.toString();
                        }

                    }
                    // Reached even when the payload was too short to parse, so the MTU is still
                    // sent.
                    state = CMD_SET_MTU;
                    sendPacket(createPacket(CMD_SET_MTU));
                    break;

                default:
                    break;
            }
        } else {
            LogHelper.log(TAG, "onReceiveData 数据为空");
        }

    }

    // 设备发现回复的分包合包
    private void accumulatePacket(byte[] data) {
        // A piece with the wrong serial, or one that would overflow the buffer, is dropped. For
        // example, with 20 of 33 bytes held, a piece made of serial 1 and 13 bytes fills the
        // buffer to 33 and triggers parsing.
        if (pendingPacket != null) {
            // 序列号正确，开始组包
            if (data != null && data.length > 1 && data[0] == pendingSeq + 1 && pendingPacket.length >= pendingLength + data.length -1) {
                pendingSeq = data[0];
                System.arraycopy(data, 1, pendingPacket, pendingLength, data.length - 1);
                pendingLength = pendingLength + data.length - 1;
            }
            if (pendingLength >= pendingPacket.length) {
                // 组包完成
                handleSearchReply(pendingPacket);
            }
        }
    }


    /**
     * Each length byte is checked before it is used to locate the next field, and any failure
     * drops the pending reassembly. For example, idLength 2 and modelLength 3 put the model length
     * at 6, the model at 7 to 9, the key length at 13 and the key from 14.
     */
    private void handleSearchReply(byte[] data) {
        // 解析设备信息并回调出去: flag(1) | 命令码(1) | 长度(1) | idLength(1) | id | modelLength(1) | model | (3) | keyLength(1) | key
        if (data == null || data.length < 4) {
            LogHelper.log(TAG, "包长度错误");
            resetPending();
            return;
        }
        // Length bytes are signed, so values above 127 read as negative and are rejected by the <
        // 0 checks.
        byte length = data[2];
        if (length < 0 || data.length < length + 3) {
            LogHelper.log(TAG, "包长度错误");
            resetPending();
            return;
        }

        byte idLength = data[3];
        // Ensures the model-length byte at 4 + idLength lies inside the array.
        if (idLength < 0 || 4 + idLength >= data.length) {
            LogHelper.log(TAG, "包长度错误");
            resetPending();
            return;
        }
        byte modelLength = data[4 + idLength];
        if (modelLength < 0 || 8 + idLength + modelLength >= data.length) {
            LogHelper.log(TAG, "包长度错误");
            resetPending();
            return;
        }
        byte keyLength = data[8 + idLength + modelLength];
        // The key may end exactly at the array end, hence > rather than >=.
        if (keyLength < 0 || 9 + idLength + modelLength + keyLength > data.length) {
            LogHelper.log(TAG, "包长度错误");
            resetPending();
            return;
        }

        // Stops the periodic search, so no more search packets go out once a valid reply has
        // arrived.
        if (searchExecutor != null && !searchExecutor.isShutdown()) {
            searchExecutor.shutdownNow();
            searchExecutor = null;
        }

        // 获取ID字符串
        String id = new String(data, 4, idLength);

        // 模型字符串
        String model = new String(data, 5 + idLength, modelLength);

        // 密钥
        byte[] key = new byte[keyLength];
        System.arraycopy(data, 9 + idLength + modelLength, key, 0, keyLength);
        String encryptKey = KeyCodec.encode(key);
        DeviceSearchRspInfo info = new DeviceSearchRspInfo();
        info.setDeviceId(id);
        info.setDeviceModel(model);
        info.setKey(encryptKey);
        // Stamps the result with the timestamp of the current search request.
        info.setTimestamp(searchRequest.getTimestamp());
        LogHelper.log(TAG, "接收到的设备信息 ： " + info.toString());
        BleConfigManager.instance().onReceiveDeviceInfo(info);
        // 回调设备信息后停止配置
        BleConfigManager.instance().stopConfig();

        // 组包情况在解析完成后会重置
        pendingPacket = null;
        pendingSeq = 0;
        pendingLength = 0;
    }

    /**
     * Clears the reassembly buffer so the next packet is parsed as a fresh header.
     */
    private void resetPending() {
        pendingPacket = null;
        pendingSeq = 0;
        pendingLength = 0;
    }

    /**
     * Sends flag 0x80, CMD_CANCEL and a zero length, with no payload.
     */
    public void sendCancel() {
        sendPacket(createPacket(CMD_CANCEL));
    }

    // 根据需要发送的内容和命令创建蓝牙数据包
    public byte[] createPacket(int cmd) {
        // Each packet is flag 0x80, the command code, a one-byte payload length, then the payload.
        // Null is returned when required content is missing (after reporting CONFIG_FAIL for SSID
        // and device info) or for codes without a case, and sendPacket drops null.
        byte data[] = null;

        switch (cmd) {
            case CMD_SSID:
                //  数据包构造 类型：flag(1) | 命令码(1) | 长度(1) | SSID数据
                if (!TextUtils.isEmpty(ssid)) {
                    // The SSID is encoded with the platform default charset, and its byte count
                    // becomes the length byte.
                    byte[] ssidBytes = ssid.getBytes();
                    data = new byte[ssidBytes.length + 3];
                    data[0] = (byte) 0x80;
                    data[1] = (byte) CMD_SSID;
                    data[2] = (byte) ssidBytes.length;
                    System.arraycopy(ssidBytes, 0, data, 3, ssidBytes.length);
                } else {
                    LogHelper.log(TAG, "createData ssid 为空");
                    BleConfigManager.instance().sendConfigStatus(BleNetConfig.ConfigMessage.CONFIG_FAIL);
                }
                break;

            case CMD_PASSWORD:
                // 数据包构造 类型：flag(1) | 命令码(1) | 长度(1) | pwd数据
                if (!TextUtils.isEmpty(password)) {
                    byte[] passwordBytes = password.getBytes();
                    data = new byte[passwordBytes.length + 3];
                    data[0] = (byte) 0x80;
                    data[1] = (byte) CMD_PASSWORD;
                    data[2] = (byte) passwordBytes.length;
                    System.arraycopy(passwordBytes, 0, data, 3, passwordBytes.length);
                } else {
                    // 密码为空的时候仍然要发包
                    data = new byte[3];
                    data[0] = (byte) 0x80;
                    data[1] = (byte) CMD_PASSWORD;
                    data[2] = (byte) 0x00;
                }
                break;

            case CMD_CANCEL:
                data = new byte[3];
                data[0] = (byte) 0x80;
                data[1] = (byte) CMD_CANCEL;
                data[2] = (byte) 0x00;
                break;

            case CMD_SET_MTU:
                data = new byte[4];
                data[0] = (byte) 0x80;
                data[1] = (byte) CMD_SET_MTU;
                data[2] = (byte) 0x01;
                // The single payload byte is the MTU currently held by the manager.
                data[3] = (byte) BleConfigManager.instance().getMtuSize();
                break;

            case CMD_DEVICE_INFO:
                if (deviceModelInfo != null) {
                    String model = deviceModelInfo.getDeviceModel();
                    String pin = deviceModelInfo.getDevicePin();
                    if (!TextUtils.isEmpty(model) && !TextUtils.isEmpty(pin)) {
                        // The payload is the model followed directly by the PIN, with no
                        // separator; the length byte is their combined length.
                        data = new byte[model.length() + pin.length() + 3];
                        data[0] = (byte) 0x80;
                        data[1] = (byte) CMD_DEVICE_INFO;
                        data[2] = (byte) (model.length() + pin.length());
                        System.arraycopy(model.getBytes(), 0, data, 3, model.length());
                        System.arraycopy(pin.getBytes(), 0, data, 3 + model.length(), pin.length());
                    } else {
                        LogHelper.log(TAG, "deviceModel 或者 devicePin为空");
                        BleConfigManager.instance().sendConfigStatus(BleNetConfig.ConfigMessage.CONFIG_FAIL);
                    }
                } else {
                    LogHelper.log(TAG, "mDeviceModelInfo为空");
                    BleConfigManager.instance().sendConfigStatus(BleNetConfig.ConfigMessage.CONFIG_FAIL);
                }
                break;

            case CMD_DEVICE_SEARCH:

                if (searchRequest != null) {
                    // 包格式flag(1) | 命令码(1) | 长度(1) | 型号长度(1) | deviceModel | timestamp(4) | flags(2)
                    String deviceModel = searchRequest.getDeviceModel();
                    int timestamp = searchRequest.getTimestamp();
                    short flags = searchRequest.getFlags();
                    // 7 is the model-length byte plus timestamp (4) plus flags (2) when there is
                    // no model. For example, model "AB12" gives 1 + 4 + 2 + 4 = 11 and a 14-byte
                    // packet, with the model at 4 to 7, the timestamp at 8 to 11 and the flags at
                    // 12 to 13.
                    int dataLength = 7;
                    if (!TextUtils.isEmpty(deviceModel)) {
                        dataLength = 1 + deviceModel.length() + 2 + 4;
                    }

                    data = new byte[dataLength + 3];
                    data[0] = (byte) 0x80;
                    data[1] = (byte) CMD_DEVICE_SEARCH;
                    data[2] = (byte) dataLength;
                    LogHelper.log(TAG, "发送搜索 deviceModel: " + deviceModel);
                    if (!TextUtils.isEmpty(deviceModel)) {
                        data[3] = (byte) deviceModel.length();
                        System.arraycopy(deviceModel.getBytes(), 0, data, 4, deviceModel.length());
                        System.arraycopy(ByteUtil.intToBytes(timestamp), 0, data, 4 + deviceModel.length(), 4);
                        // Flags are written high byte first.
                        data[4 + deviceModel.length() + 4] = (byte) ((flags >> 8) & 0xff);
                        data[4 + deviceModel.length() + 5] = (byte) (flags & 0xff);
                    } else {
                        data[3] = 0x00;
                        System.arraycopy(ByteUtil.intToBytes(timestamp), 0, data, 4, 4);
                        data[8] = (byte) ((flags >> 8) & 0xff);
                        data[9] = (byte) (flags & 0xff);
                    }
                }
                break;
            default:
                break;
        }
        return data;
    }

    // 获取到相应的deviceModelInfo信息后，开始进行发送
    public void sendDeviceModelInfo(DeviceModelInfo deviceModelInfo) {
        // Resumes the third-party-model flow paused at the MTU ACK. It stores the model and PIN
        // for the device-info packet, makes the model the one used by later searches, and sends
        // the SSID.
        LogHelper.log(TAG, "sendDeviceModelInfo 发送ssid");
        this.deviceModel = deviceModelInfo.getDeviceModel();
        this.searchRequest.setDeviceModel(deviceModelInfo.getDeviceModel());
        this.deviceModelInfo = deviceModelInfo;
        state = CMD_SSID;
        sendPacket(createPacket(CMD_SSID));
    }

    /**
     * Sends a single search packet with the given request; unlike beginSearchLoop, it schedules no
     * repeats.
     */
    public void startDeviceSearch(DeviceSearchRequest request) {
        LogHelper.log(TAG, "发送设备搜索 : " + request.getDeviceModel() + "," + request.getTimestamp());
        this.searchRequest = request;
        state = CMD_DEVICE_SEARCH;
        sendPacket(createPacket(CMD_DEVICE_SEARCH));
    }

    // 输入的uuid，可能是四位，也可能是8位
    public String toFullUuid(String uuid) {
        // Null input, and lengths other than 4 or 8, give an empty string.
        if (uuid == null) {
            return "";
        }
        if (uuid.length() == SHORT_UUID_LENGTH) {
            return SHORT_UUID_PREFIX + uuid + UUID_SUFFIX;
        } else if (uuid.length() == LONG_UUID_LENGTH) {
            return uuid + UUID_SUFFIX;
        }
        return "";

    }

    /**
     * Packets up to the MTU go out in one write, and a failed write may restart configuration
     * through restartIfNeeded. Larger packets are handed over as a list of pieces.
     */
    public void sendPacket(byte[] packet) {
        // 创建数据包失败时已上报配置状态，不再发送
        if (packet == null) {
            return;
        }
        int mtuSize = BleConfigManager.instance().getMtuSize();
        if (packet.length <= mtuSize) {
            if (!BleConfigManager.instance().writeData(packet)) {
                restartIfNeeded();
            }
        } else {
            // 发送数据超出了MTU大小，需要分包：第一个包是原始数据的前mtu个字节，
            // 之后各个分包的第一个字节是分包的序列号(最大31)，后面是mtu - 1字节的数据
            BleConfigManager.instance().writeData(splitPacket(packet, mtuSize));
        }

    }

    /**
     * Example with MTU 20 and a 45-byte packet: the first piece holds bytes 0 to 19, then serial 1
     * carries bytes 20 to 38 and serial 2 carries bytes 39 to 44, giving pieces of 20, 20 and 7
     * bytes.
     */
    private List<byte[]> splitPacket(byte[] packet, int mtuSize) {
        List<byte[]> datas = new ArrayList<>();

        // 先把第一个包事先构建好
        byte[] first = new byte[mtuSize];
        System.arraycopy(packet, 0, first, 0, mtuSize);
        datas.add(first);

        // 对剩下的数据进行分包，每个包前面都加上分包序列号
        for (int length = mtuSize; length < packet.length; length += mtuSize - 1) {
            // (length - 1) / (mtuSize - 1) counts up from 1. With MTU 20, offsets 20 and 39 give
            // 19/19 = 1 and 38/19 = 2.
            byte[] subData = createSubPacket(packet, length, (length - 1) / (mtuSize - 1), mtuSize - 1);
            datas.add(subData);
        }

        return datas;
    }

    private byte[] createSubPacket(byte[] packet, int offset, int serial, int payloadSize) {
        // Serials are limited to 0x1F (31), so with MTU 20 at most 20 + 31 * 19 = 609 bytes fit;
        // any piece beyond that is null.
        if (serial > 0x1F) {
            LogHelper.log(TAG, "子包序号超出 ：" + serial);
            return null;
        }

        byte[] subPacket;
        // The last piece carries only the remaining bytes plus its serial.
        if (packet.length - offset >= payloadSize) {
            subPacket = new byte[payloadSize + 1];
        } else {
            subPacket = new byte[packet.length - offset + 1];
        }
        subPacket[0] = (byte) serial;
        System.arraycopy(packet, offset, subPacket, 1, subPacket.length - 1);
        return subPacket;
    }


    /**
     * Starts the repeating search: the first packet after 100 ms, then one every 1000 ms, each
     * built afresh from searchRequest on the executor's thread, until handleSearchReply or reset
     * shuts the executor down.
     */
    private void beginSearchLoop() {

        LogHelper.log(TAG, "sendDeviceSearch : ");
        state = CMD_DEVICE_SEARCH;
        searchRequest.setFlags((short) 0);
        // The timestamp is seconds since the epoch, fixed for the whole loop, and the same value
        // is copied into the parsed reply.
        searchRequest.setTimestamp((int) (System.currentTimeMillis() / 1000));
        // Keeps the model already in the request when deviceModel was never set, as when model
        // checking is on and no lookup has happened.
        if (deviceModel != null) {
            searchRequest.setDeviceModel(deviceModel);
        }
        // Ends any previous loop so only one search timer runs.
        if (searchExecutor != null && !searchExecutor.isShutdown()) {
            searchExecutor.shutdownNow();
            searchExecutor = null;
        }
        if (searchExecutor == null || searchExecutor.isShutdown()) {
            searchExecutor = new ScheduledThreadPoolExecutor(1);
            searchExecutor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    sendPacket(createPacket(CMD_DEVICE_SEARCH));
                }
            }, 100, 1000, TimeUnit.MILLISECONDS);
        }

    }

    /**
     * Returns to state -1, which matches no command code, so ACKs, status packets and search
     * replies are ignored until the next connect-confirm packet. ssid, password and deviceModel
     * are kept.
     */
    public void reset() {
        // 停止搜索
        if (searchExecutor != null && !searchExecutor.isShutdown()) {
            searchExecutor.shutdownNow();
            searchExecutor = null;
        }
        if (searchRequest != null) {
            searchRequest.clear();
        }
        state = -1;
        thirdModelReceived = false;
        thirdModelFlag = 0;
        deviceModelInfo = null;
        resetPending();

        modelCheckEnabled = false;
    }

    /**
     * Returns the Wi-Fi MAC as a hex string without separators, or null when scanRecord or
     * deviceMac is missing or nothing matches.
     */
    public String extractWifiMac(byte[] scanRecord, String deviceMac) {
        String wifiMac = null;
        /*
         * 从扫描数据中解析wifi mac：
         * 1: 计算deviceMac按字节倒序的格式
         * 2: 找到类型为0xff的数据段，若其后6个字节与设备mac(或其倒序)一致，则取偏移12处的6个字节
         * 3: 否则在整个扫描数据的十六进制串中查找设备mac
         */
        if (scanRecord != null && deviceMac != null && scanRecord.length > 0) {
            int index = 0;
            // 去掉MAC地址中的':'号和空格
            String deviceMacNosign = deviceMac.replace(":", "").replace(" ", "");
            // 按字节倒序的mac地址
            String deviceMacReverse = reverseHexPairs(deviceMacNosign);
            LogHelper.log(TAG, "getWifiMac deviceMac reverse : " + deviceMacNosign + "," + deviceMacReverse);
            // Walks the advertising records, each a length byte followed by that many bytes
            // starting with a type byte. On a record of type 0xff, index is moved past its length
            // and type bytes.
            while (index < scanRecord.length) {
                if (index + 1 < scanRecord.length && scanRecord[index + 1] == (byte) 0xff) {
                    index += 2;
                    break;
                }
                index += scanRecord[index] + 1;
            }
            // After a walk that finds no such record, index is at or beyond the array end, so this
            // check fails. The record must hold at least 18 bytes from index: the device MAC in
            // the first six and the Wi-Fi MAC at offset 12.
            if (index > 0 && index + WIFI_MAC_MIN_LENGTH <= scanRecord.length) {
                byte[] mac = new byte[6];
                System.arraycopy(scanRecord, index, mac, 0, mac.length);
                String macValue = ByteUtil.toHexString(mac).replaceAll(" ", "");

                // 判断是否能够和设备的mac地址匹配,能够匹配则进行地址的解析

                if (macValue.equalsIgnoreCase(deviceMacReverse) || macValue.equalsIgnoreCase(deviceMacNosign)) {
                    mac = new byte[6];
                    System.arraycopy(scanRecord, index + WIFI_MAC_OFFSET, mac, 0, mac.length);
                    wifiMac = ByteUtil.toHexString(mac).replaceAll(" ", "");
                    LogHelper.log(TAG, "getWifiMac 1 : " + wifiMac);
                }
            }

            if (wifiMac == null) {
                // 在整个扫描数据中查找设备mac
                String scanRecordString = ByteUtil.toHexString(scanRecord).replaceAll(" ", "");
                int macIndex = -1;
                // In this fallback, hex character positions are halved to get byte positions, then
                // the Wi-Fi MAC is read 12 bytes after the matched device MAC.
                if (scanRecordString.toUpperCase().contains(deviceMacReverse.toUpperCase())) {
                    macIndex = scanRecordString.indexOf(deviceMacReverse.toUpperCase());
                } else if (scanRecordString.toUpperCase().contains(deviceMacNosign.toUpperCase())) {
                    macIndex = scanRecordString.indexOf(deviceMacNosign.toUpperCase());
                }
                if (macIndex != -1 && macIndex / 2 + WIFI_MAC_MIN_LENGTH <= scanRecord.length) {
                    byte[] mac = new byte[6];
                    System.arraycopy(scanRecord, macIndex / 2 + WIFI_MAC_OFFSET, mac, 0, mac.length);
                    wifiMac = ByteUtil.toHexString(mac).replaceAll(" ", "");
                    LogHelper.log(TAG, "getWifiMac 2 : " + wifiMac);
                }
            }
        }
        if (wifiMac == null) {
            LogHelper.log(TAG, "getWifiMac 数据错误");
        }
        return wifiMac;
    }

    /**
     * Reverses the order of two-character groups, e.g. "AABBCC" becomes "CCBBAA"; empty or null
     * input gives null.
     */
    private String reverseHexPairs(String hexString) {
        if (!TextUtils.isEmpty(hexString)) {
            StringBuilder sb = new StringBuilder();
            for (int i = hexString.length() - 1; i >= 0; i -= 2) {
                sb.append(hexString.charAt(i - 1)).append(hexString.charAt(i));
            }
            return sb.toString();
        }
        return null;
    }

    /**
     * Called after a failed single-packet write. Configuration restarts only while state is before
     * the final data packet: before CMD_DEVICE_INFO when a third-party model was received,
     * otherwise before CMD_PASSWORD. Because state is set before the send, a failed write of that
     * final packet itself causes no restart.
     */
    public void restartIfNeeded() {
        if (thirdModelReceived) {
            if (state < CMD_DEVICE_INFO) {
                BleConfigManager.instance().reStartConfig();
            }
        } else {
            if (state < CMD_PASSWORD) {
                BleConfigManager.instance().reStartConfig();
            }
        }
    }


}
