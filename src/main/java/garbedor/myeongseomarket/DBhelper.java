package garbedor.myeongseomarket;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;

/**
 * Stores one BEACONINFO row per insert, holding the unique value, its attendance count and the
 * creation date.
 */
public class DBhelper extends SQLiteOpenHelper {

    /**
     * 생성자
     * @param context
     * @param name 데이터베이스 파일명
     * @param factory
     * @param version
     */
    DBhelper(Context context , String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * 테이블 생성 (최초로 한번만 실행 됨)
     * @param db
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column order matters: getResult reads index 1 as uniq and insert relies on positional
        // VALUES.
        String sql;
        // 비콘 정보 테이블
        //     ㄴ유니크(uniq), 총출석 수(hit), 등록 날짜 (date)
        sql = "CREATE TABLE BEACONINFO (_id INTEGER PRIMARY KEY AUTOINCREMENT, uniq TEXT, hit INTEGER, date TEXT);";
        db.execSQL(sql);
    }

    /**
     * Empty, so raising the version leaves the existing table unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * 데이터 삽입
     * @param uniq 비콘 유니크 값
     */
    void insert(String uniq) {

        SQLiteDatabase db = getWritableDatabase();

        // 현재 날짜 및 시간
        String date = new Date().toString();

        // 입력한 항목 데이터 추가
        String sql = "INSERT INTO BEACONINFO VALUES(null, ?, 1, ?);";
        // Nothing prevents duplicate uniq rows; calling insert twice creates two rows.
        db.execSQL(sql, new Object[]{uniq, date});
        db.close();
    }

    /**
     * 데이터 수정 (출석 수 1 증가)
     * @param uniq
     */
    public void update(String uniq){
        SQLiteDatabase db = getWritableDatabase();
        // Increments every row with a matching uniq; with no match it changes nothing.
        String sql = "UPDATE BEACONINFO SET hit=hit+1 WHERE uniq=?;";
        db.execSQL(sql, new Object[]{uniq});
        db.close();
    }

    /**
     * 데이터 삭제
     * @param uniq
     */
    public void delete(String uniq){
        SQLiteDatabase db = getWritableDatabase();
        String sql = "DELETE FROM BEACONINFO WHERE uniq=?;";
        db.execSQL(sql, new Object[]{uniq});
        db.close();
    }

    /**
     * 저장된 모든 uniq 값을 조회해서 목록으로 모아줌
     * @return
     */
    ArrayList getResult(){
        SQLiteDatabase db = getReadableDatabase();
        ArrayList result = new ArrayList<>();
        Cursor c = db.rawQuery("SELECT * FROM BEACONINFO", null);

        while(c.moveToNext()){
            result.add(c.getString(1));
        }
        c.close();
        return result;
    }
}
