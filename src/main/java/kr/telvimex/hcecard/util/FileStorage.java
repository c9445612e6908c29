/*
 * Persists card data as files in the app's files directory. Each file is written by writeEncrypted
 * as two zero bytes followed by AES-encrypted content, and readEncrypted decrypts only when that
 * prefix is present. Save and load pairs cover the card identity (IDEP), a transaction log
 * (TransLog), a session map (SES) and raw protocol bytes (ProtocolData); strings go through UTF-8
 * and use ":" or "/" as separators. One static fair read-write lock is shared by every instance,
 * so a write excludes other writes and all reads. reset clears the session and protocol files,
 * recreates the folder, rewrites the default identity and deletes the log.
 */
package kr.telvimex.hcecard.util;

import android.app.NotificationManager;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import kr.telvimex.hcecard.CardStructure.Common.CardStructureDefaults;
import kr.telvimex.hcecard.Const.NotificationKeys;
import kr.telvimex.hcecard.util.crypto.AesCipher;
import kr.telvimex.tcohce.Model.TCOAppCardLog;
import kr.telvimex.tcohce.TCOHCEInitProvider;
import kr.telvimex.tcohce.Util.AppLogger;
import kr.telvimex.tcohce.Util.ByteUtil;

/**
 * 앱 내부 저장소에 데이터를 암호화된 파일로 저장하고 읽는다.
 * 여러 값을 저장할 때는 ":" 기호로 구분한다.
 */
public class FileStorage {
    /**
     * Evaluated at class load, so the init provider's static context must already be set when
     * FileStorage is first used, or class initialization fails.
     */
    protected static String basePath = TCOHCEInitProvider.context.getFilesDir().getAbsolutePath() + File.separator;

    static	{
        AppLogger.debug("Success to get save folder [" + basePath + "]");
    }

    /**
     * Static and fair, so one lock guards every file for all instances, and waiting threads
     * acquire it in arrival order.
     */
    private static ReadWriteLock fileLock = new ReentrantReadWriteLock(true);

    public boolean reset()
    {
        try {
            // default로 초기화
            // The folder is the app's files dir, shared with the rest of the app, so only the
            // card's session and protocol data are removed here.
            clearSession();
            clearProtocolData();

            // 재생성
            new File(basePath).mkdirs();

            // 카드 식별값 저장
            saveCardIdentity();

            // 실기록은 그냥 삭제
            clearTransLog();

            // Reached even when a delete or the identity write reported false; only a thrown
            // exception makes reset return false.
            return true;
        }
        catch (Exception ex) {
            AppLogger.error(ex);
            return false;
        }
    }

    // 카드 식별값 저장
    private boolean saveCardIdentity() {
        String data =  CardStructureDefaults.getFieldLayout();
        String fileName = FileStorage.basePath + "IDEP";
        File idepPath = new File(fileName);
        // The default layout replaces any stored identity; if the old file cannot be deleted, the
        // write is skipped and false is returned.
        if ( deleteFile(idepPath) ) {
            return writeString(idepPath, data);
        }

        return false;
    }

    // 실기록 전체 삭제
    private boolean clearTransLog() {
        String fileName = FileStorage.basePath + "TransLog";
        File tlogPath = new File(fileName);
        // A missing log file counts as success through deleteFile.
        return deleteFile(tlogPath);
    }

    /**
     * 선택한 카드 식별값 저장
     * @param data 카드 식별값
     * @return 성공 여부
     */
    public boolean saveIdentity(String data) {
        try {
            String fileName = FileStorage.basePath + "IDEP";
            File idepPath = new File(fileName);
            // Stored encrypted, so loadIdentity gets the same string back through readString's
            // UTF-8 decoding.
            return writeEncrypted(idepPath, data.getBytes(StandardCharsets.UTF_8) );
        }
        catch (Exception ex) {
            AppLogger.error(ex);
            return false;
        }
    }

    public boolean saveIdentityParts(String[] parts) {
        // Parts must not contain ":" themselves, or splitting the stored value on ":" gives more
        // fields than were saved.
        return saveIdentity(TextUtils.join(":", parts)); // 구분 기호 배열 합치기
    }

    /**
     * 선택한 카드 식별값 읽기
     * @return 카드 식별값
     */
    public String loadIdentity() {
        try {
            String fileName = FileStorage.basePath + "IDEP";
            // Returns null when IDEP is missing or cannot be read or decrypted.
            return readString( new File(fileName));
        }
        catch (Exception ex) {
            AppLogger.error(ex);
            return null;
        }
    }

    /**
     * 실기록 추가 하기
     * 최신 기록을 맨 앞에 추가하고, 최대 20개까지 ":" 로 구분하여 저장한다.
     * 각 실기록의 구분은 실기록 모델의 toData() 이용한다.
     * @param item 추가할 실거래 기록
     * @return 성공 여부
     */
    public boolean addTransLog(TCOAppCardLog item) {
        try {
            // loadTransLogs returns null on a read or parse failure, which makes the add below
            // throw, so this method returns false.
            ArrayList<TCOAppCardLog> transLogs = loadTransLogs();
            transLogs.add(0, item); // 최신 기록을 맨 앞에 추가
            // Example: with 20 stored logs, inserting at index 0 makes 21, and removing index 20
            // drops the oldest, keeping the file at 20 entries.
            if (transLogs.size() > 20) transLogs.remove(20);

            StringBuffer buffer = new StringBuffer();
            for(int i = 0; i < transLogs.size(); ++i) {
                buffer.append( transLogs.get(i).toData() );
                // The separator goes only between entries, so each toData() result must be free of
                // ":" for loadTransLogs to split the entries back apart.
                if ( i < transLogs.size() - 1 ) buffer.append(":");
            }

            String fileName = FileStorage.basePath + "TransLog";

            return writeString(new File(fileName), buffer.toString());
        }
        catch (Exception ex) {
            AppLogger.error(ex);
            return false;
        }
    }

    public ArrayList<TCOAppCardLog> loadTransLogs() {
        try {
            String fileName = FileStorage.basePath + "TransLog";
            String data = readString(new File(fileName));

            // A missing or empty file yields an empty list rather than null.
            if ( data == null || data.isEmpty() ) return  new ArrayList<TCOAppCardLog>();
            else {
                ArrayList<TCOAppCardLog> arraryList = new ArrayList<>();
                // A single record has no separator, and split would give the same one-element
                // result, so both branches parse the same way.
                if (data.contains(":") == false) arraryList.add(TCOAppCardLog.parse(data));
                else {
                    String[] list = data.split(":");
                    for(String item : list) {
                        arraryList.add( TCOAppCardLog.parse( item ));
                    }
                }

                return arraryList;
            }
        }
        catch (Exception ex) {
            AppLogger.error(ex);
            // Any exception, such as one thrown while parsing a record, gives null instead of an
            // empty list, and callers must check for it.
            return null;
        }
    }

    // Session

    public boolean clearSession()
    {
        String sesPath = FileStorage.basePath + "SES";
        // Called by reset; a missing SES file counts as cleared.
        return deleteFile(new File(sesPath));
    }

    /**
     * 세션 데이터 저장
     * @param sessionData 키별 세션 데이터
     * @return 성공 여부
     */
    public boolean saveSession(HashMap<Integer, String> sessionData)
    {
        String sesPath = FileStorage.basePath + "SES";
        File ses = new File(sesPath);

        StringBuilder builder = new StringBuilder();
        // 키(8자리 hex) + 데이터, "/" 기호 이용 구분
        Set<Integer> keySet = sessionData.keySet();
        // Example: key 1 with value "AB" is written as "00000001AB/" when intToHexString gives
        // eight digits, which loadSession depends on; values must not contain "/".
        for( Integer i : keySet) {
            builder.append(ByteUtil.intToHexString(i));
            builder.append(sessionData.get(i));
            builder.append("/");
        }

        // Entries follow HashMap iteration order, so their order in the file carries no meaning.
        return writeString(ses, builder.toString());
    }

    public HashMap<Integer, String> loadSession()
    {
        String sesPath = FileStorage.basePath + "SES";
        String sessionString = readString( new File(sesPath) );

        if(sessionString == null || sessionString.isEmpty())
            return new HashMap<>();

        // String.split drops the empty piece after the final "/". The first eight characters of
        // each row are parsed as a hex key and the rest is the value.
        HashMap<Integer, String> sesMap = new HashMap<>();

        // "/" 기호를 이용한 세션 데이터 분석
        for(String row : sessionString.split("/")){
            // 키는 4byte로 했으므로 8자리
            sesMap.put(Integer.parseInt(row.substring(0, 8), 16), row.substring(8));
        }

        return sesMap;
    }

    public boolean clearProtocolData()
    {
        // This local variable shadows the static field of the same name and holds the full
        // ProtocolData path.
        String basePath = FileStorage.basePath + "ProtocolData";
        return deleteFile(new File(basePath));
    }

    public boolean saveProtocolData(byte[] data)
    {
        String protocolPath = FileStorage.basePath + "ProtocolData";
        File protocolData = new File(protocolPath);

        // Raw bytes are encrypted as they are; loadProtocolData returns them decrypted.
        return writeEncrypted(protocolData, data);
    }

    public byte[] loadProtocolData()
    {
        String protocolPath = FileStorage.basePath + "ProtocolData";
        // Returns null when the file is missing or decryption fails.
        return readEncrypted(new File(protocolPath));
    }

    protected static boolean deleteFile(File target)
    {
        // A missing file is treated as already deleted, so callers see false only when an existing
        // file cannot be removed.
        if ( target.exists() ) {
            return target.delete();
        }
        else {
            return true;
        }
    }

    /**
     * Removes children depth-first, then the directory itself; an empty directory, or a path that
     * cannot be listed, is left in place.
     */
    protected final void deleteDirectory(File dir) {
        File[] childFileList = dir.listFiles();
        if( childFileList == null ) return;

        if (childFileList.length > 0) {
            for (File childFile : childFileList) {
                if (childFile.isFile()) {
                    //파일이면 삭제
                    childFile.delete();
                } else {

                    //서브디렉토리인 경우에 재귀호출
                    deleteDirectory(new File(childFile.getPath()));
                }

                //파일인 경우와, 더이상 하위 디렉토리가 없는 경우에 삭제
                childFile.delete();
            }

            //빈 디렉토리 삭제
            dir.delete();
        }
    }

    /**
     * Returns false for missing paths and for directories.
     */
    protected static boolean isRegularFile(File target)
    {
        if ( target.exists() ) {
            return target.isFile();
        }
        else {
            return false;
        }
    }

    protected static boolean writeEncrypted(File dest, byte[] data)
    {
        // The lock is taken before the try, so the finally always pairs it with an unlock.
        fileLock.writeLock().lock();

        FileOutputStream fileOutputStream = null;

        try {
            // Null data writes nothing, leaves any existing file unchanged and still returns true.
            if (data != null) {
                fileOutputStream = new FileOutputStream(dest, false);

                // Data is turned into hex, encrypted by AesCipher as hex, prefixed with "0000" and
                // decoded, so the file starts with the two 0x00 bytes that readEncrypted uses as
                // its marker.
                byte[] combineData = ByteUtil.HexStringtoBytes("0000"
                		+ AesCipher.encrypt(ByteUtil.BytesToHexString(data)));// 앞 2바이트 0x0000 뒤에 암호화된 데이터

                fileOutputStream.write( combineData );
                fileOutputStream.flush();
                // The stream is closed here and again in finally; a second close on a
                // FileOutputStream has no effect.
                fileOutputStream.close();
            }
            return true;
        }
        catch (Exception ex) {
            AppLogger.error(ex);
            return false;
        }
        finally {
            if ( fileOutputStream != null ) {
                try {
                    fileOutputStream.close();
                }
                catch (Exception ex) {
                    AppLogger.warn(ex);
                }
            }

            fileLock.writeLock().unlock();
        }
    }

    protected final boolean writeString(File dest, String data) {
        // data must be non-null; a null string throws here before the lock is taken.
        return writeEncrypted(dest, data.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] readEncrypted(File src)
    {
        // The existence check comes before locking, so a missing file returns null without
        // touching the lock.
        if( !src.exists() ) return null;
        fileLock.readLock().lock();

        BufferedInputStream bis = null;

        try {
            // The whole file is read into a buffer sized by its length; an empty file makes the
            // prefix check throw, and the outer catch returns null.
            int fileSize = (int)src.length();
            byte[] bytes = new byte[fileSize];

            bis = new BufferedInputStream(new FileInputStream(src));
            bis.read(bytes, 0, bytes.length);
            bis.close(); bis = null;

            // 앞 2바이트가 0이면 암호화된 데이터로 보고 복호화
            if ( bytes[0] == 0x00 && bytes[1] == 0x00 ) {
                try {
                    // substring(4) drops the two marker bytes (four hex digits) before decrypting;
                    // files without the marker are returned unchanged.
                    bytes = ByteUtil.HexStringtoBytes(AesCipher.decrypt(ByteUtil.BytesToHexString(bytes).substring(4)));
                }
                catch (RuntimeException ex) {
                    // On a RuntimeException from decryption, the user is notified by notification
                    // and toast, and the method returns null.
                    AppLogger.error(ex, "Fail decryption data");

                    // Notification channels exist only from Android O (API 26), so older versions
                    // skip creating the channel.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // 오레오 이상에서만 사용 가능
                        Notifier.createChannel(
                                TCOHCEInitProvider.context,
                                NotificationKeys.secureAlertId,
                                NotificationKeys.secureAlertTitle,
                                NotificationManager.IMPORTANCE_HIGH
                        );
                    }

                    Notifier notifier = new Notifier(TCOHCEInitProvider.context, NotificationKeys.batterySaveAlertId);
                    notifier.setTitle("\uad50\ud1b5\uce74\ub4dc \uc720\ud6a8\uc131 \uac80\uc0ac \uc2e4\ud328 \uc548\ub0b4");
                    notifier.setText("\uad50\ud1b5\uce74\ub4dc \uae30\ub2a5\uc774 \uc815\uc9c0\ub418\uba70, \uc0ad\uc81c\ub429\ub2c8\ub2e4. \uc571\uc744 \uc2e4\ud589\ud574 \uc7ac \ubc1c\uae09\uc744 \ud574\uc8fc\uc138\uc694.");
                    notifier.setBigText("\uad50\ud1b5\uce74\ub4dc \uae30\ub2a5 \uc791\ub3d9\uc911, \uad50\ud1b5\uce74\ub4dc \uc720\ud6a8\uc131 \uac80\uc0ac\ub97c \uc2e4\ud328\ud558\uc600\uc2b5\ub2c8\ub2e4. \ubaa8\ub4e0 \uad50\ud1b5\uce74\ub4dc \uad00\ub828 \uae30\ub2a5\uc774 \uc815\uc9c0\ub418\uba70, \uc0ad\uc81c\ub429\ub2c8\ub2e4. \uc571\uc744 \uc2e4\ud589\ud558\uc5ec \uad50\ud1b5\uce74\ub4dc\ub97c \uc7ac \ubc1c\uae09 \ud574\uc8fc\uc138\uc694. \uc774\uc6a9\uc5d0 \ubd88\ud3b8\uc744 \ub4dc\ub824 \uc8c4\uc1a1\ud569\ub2c8\ub2e4.");
                    notifier.showNew();

                    // Toast Alert
                    Toast toast = new Toast(TCOHCEInitProvider.context);
                    toast.setText("\ubcf4\uc548\uc5d0 \ub300\ud574 \uc704\ud5d8\uc744 \uac10\uc9c0\ud558\uc600\uc2b5\ub2c8\ub2e4. \uad50\ud1b5\uce74\ub4dc \uae30\ub2a5\uc774 \uc815\uc9c0 \ub429\ub2c8\ub2e4.");
                    toast.setDuration(Toast.LENGTH_LONG);
                    toast.show();

                    // null passes the failed decryption on to readString and loadProtocolData.
                    bytes = null;
                } catch (Exception e) {
                    // Other exceptions are only reported, and bytes stays as the raw file content,
                    // marker included.
                    ErrorReporter.report(e, "Unknown Error During Decryption Data");
                }

            }
            
            return bytes;
        }
        catch(Exception ex) {
            AppLogger.error(ex);
            return null;
        }
        finally {
            if ( bis != null ) {
                try {
                    bis.close();
                }
                catch (Exception ex) {
                    AppLogger.warn(ex);
                }
            }

            // The read lock is released in finally on every path after it was taken.
            fileLock.readLock().unlock();
        }
    }

    protected final String readString(File src) {
        try {
            byte[] data = readEncrypted(src);
            // A null from a missing or undecryptable file is passed through as null.
            if (data == null) return null;
            else return new String(data, StandardCharsets.UTF_8);
        }
        catch (Exception ex) {
            AppLogger.error(ex);
            return null;
        }
    }

    protected final String[] readSplitString(File src) {
        try {
            String fullString = readString(src);
            // Splitting on ":" recovers the fields joined by saveIdentityParts or by the log
            // separator; String.split drops trailing empty fields.
            if ( fullString == null ) return null;
            else return fullString.split(":");
        }
        catch (Exception ex) {
            AppLogger.error(ex);
            return null;
        }
    }

    /**
     * List 형태로 string 읽기
     * @param src 읽을 파일
     * @return ArrayList<String>
     */
    protected final ArrayList<String> readList(File src) {
        try {
            String[] array = readSplitString(src);
            // A missing or unreadable file yields an empty list; otherwise the result is a
            // modifiable copy of the split array.
            if ( array == null ) return new ArrayList<>();
            else return new ArrayList<>(Arrays.asList(array));
        }
        catch (Exception ex) {
            AppLogger.error(ex);
            return null;
        }
    }
}
