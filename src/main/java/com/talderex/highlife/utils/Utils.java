/*
 * Collects unrelated helpers: list merging by numeric id, JSON decoding of topic lists,
 * birthday-based age and sign lookup, storing mail threads and topic caches, great-circle
 * distance, location, and device and process queries. The merge helpers change the origin list in
 * place, and the JSON helpers chain so that a null string ends as an empty list. Storage goes
 * through the app-wide DatabaseProvider from MiscUtils and through FileCache. There is no shared
 * mutable state.
 */
package com.talderex.highlife.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.text.ClipboardManager;
import android.text.TextUtils;

import com.talderex.api.ApiError;
import com.talderex.highlife.HighLifeApplication;
import com.talderex.highlife.database.DatabaseProvider;
import com.talderex.highlife.model.CaptchaError;
import com.talderex.highlife.model.WrappedTopic;
import com.talderex.model.group.Mail;
import com.talderex.model.group.MailThread;
import com.talderex.model.group.Topics;
import com.talderex.model.group.User;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import natalya.io.FileCache;
import natalya.log.NLog;

public class Utils {

    private static final String TAG = Utils.class.getSimpleName();

    /**
     * Earth's equatorial radius in metres, so distances come out in metres.
     */
    private static final double EARTH_RADIUS = 6378137;



    /**
     * Appends to origin each src mail whose id, read as an int, is not yet in origin. Ids that do
     * not parse are skipped on both sides, so such src items are never added. ids is built only
     * from origin, so two src items with the same new id are both appended.
     */
    public static void filterDuplicateMail(List<Mail> origin, List<Mail> src) {
        List<Integer> ids = new ArrayList<Integer>();
        Iterator<Mail> iterator = origin.iterator();
        Mail item;
        while (iterator.hasNext()) {
            item = iterator.next();
            try {
                ids.add(Integer.parseInt(item.id));
            } catch (NumberFormatException e) {
            }
        }
        iterator = src.iterator();
        while (iterator.hasNext()) {
            item = iterator.next();
            try {
                if (!ids.contains(Integer.parseInt(item.id))) {
                    origin.add(item);
                }
            } catch (NumberFormatException e) {
            }
        }
    }

    /**
     * Same merge as filterDuplicateMail, keyed on the wrapped topic's id; non-numeric ids are
     * ignored and duplicates inside src are not caught.
     */
    public static void filterDuplicateTopic(List<WrappedTopic> origin, List<WrappedTopic> src) {
        List<Integer> ids = new ArrayList<Integer>();
        Iterator<WrappedTopic> iterator = origin.iterator();
        WrappedTopic item;
        while (iterator.hasNext()) {
            item = iterator.next();
            try {
                ids.add(Integer.parseInt(item.topic.id));
            } catch (NumberFormatException e) {
            }
        }
        iterator = src.iterator();
        while (iterator.hasNext()) {
            item = iterator.next();
            try {
                if (!ids.contains(Integer.parseInt(item.topic.id))) {
                    origin.add(item);
                }
            } catch (NumberFormatException e) {
            }
        }
    }

    /**
     * A null string yields null Topics, which getWrappedTopics turns into an empty list rather
     * than null.
     */
    public static List<WrappedTopic> getWrappedTopicsFromString(String jsonString){
        return getWrappedTopics(getTopicsFromString(jsonString));
    }


    public static com.talderex.model.group.Topics getTopicsFromString(String jsonString){
        com.talderex.model.group.Topics topics = null;
        if(jsonString!=null){
            JsonReader reader = new JsonReader(new StringReader(jsonString));
            // Lenient mode lets Gson accept slightly malformed JSON, such as unquoted names,
            // instead of throwing.
            reader.setLenient(true);
            topics = ApiUtils.getGson().fromJson(reader,com.talderex.model.group.Topics.class);
        }
        return topics;
    }

    /**
     * Wraps each topic in order. It does not check whether src.topics itself is null.
     */
    public static List<WrappedTopic> getWrappedTopics(com.talderex.model.group.Topics src){
        List<WrappedTopic> dst = new ArrayList<WrappedTopic>();
        if(src!=null){
            for(int i =0;i<src.topics.size();++i) {
                dst.add(new WrappedTopic(src.topics.get(i)));
            }
        }
        return dst;
    }

    /**
     * Returns the age as a string, or null if birthday is null or not in yyyy-MM-dd form.
     */
    public static String getAge(String birthday){
        String age = null;
        try {
            //获取当前系统时间   
            Calendar cal=Calendar.getInstance();
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            
            // Formatting the current time and parsing it back drops the time of day, leaving
            // midnight of today.
            String now = df.format(cal.getTime());
            
            //计算年龄   
            Date today = df.parse(now);
            Date birthDay = df.parse(birthday);
            int Iage = (today.getYear() - birthDay.getYear());
            // Subtracts one when this year's birthday has not come yet: with today in month 3 day
            // 5 and a birthday in month 3 day 9, the year difference falls by one.
            if (today.getMonth() < birthDay.getMonth()
                    || (today.getMonth() == birthDay.getMonth() && today.getDate() < birthDay.getDate())) {
                Iage--;
            }
            age = String.valueOf(Iage);
            
        } catch (Exception e) {   
                e.printStackTrace();   
        } 
        return age;
    }
    /**
     * Maps a yyyy-MM-dd birthday to one of twelve names. A parse failure, and any day before the
     * first month's split day, both return the last entry.
     */
    public static String getConstellation( String birthday){
    	String[] starArr = {"水瓶座", "双鱼座", "白羊座", "金牛座", "双子座", 
                "巨蟹座", "狮子座", "处女座", "天秤座", "天蝎座", 
                "射手座", "魔羯座"};
    	SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
    	Date date = null;
    	try {
    		date = df.parse(birthday);
    		Calendar cal = Calendar.getInstance();
    		cal.setTime(date);
    		int month=cal.get(Calendar.MONTH);
    		int day=cal.get(Calendar.DATE);
    		int[] endDayArr = {20, 19, 21, 21, 21, 
                    22, 23, 23, 23, 23, 
                    22, 22};    // 两个星座分割日
	    	// Each month's entry in endDayArr is the first day of the sign at the same index in
	    	// starArr. For month index 2 day 25, 25 is not below 21, so index stays 2; for month
	    	// index 0 day 10, 10 is below 20, so index becomes -1 and the code falls through to
	    	// the last entry.
	    	int index = month;
	    	// 所查询日期在分割日之前，索引-1，否则不变
	    	if (day < endDayArr[month]) {
	    		index = index - 1;
	    	}
	    	// 返回索引指向的星座string
	    	if(index>=0){
	    		return starArr[index];
	    	}
		} catch (ParseException e) {
            e.printStackTrace();
		}
    	return starArr[11];
    }

    /**
     * Decodes the error's raw JSON as a CaptchaError; a null error or empty JSON gives null.
     */
    public static CaptchaError getCaptcha(ApiError error){
        if (error != null) {
            String json = error.getJson();
            if (!TextUtils.isEmpty(json)) {
                return ApiUtils.getGson().fromJson(json, CaptchaError.class);
            }
        }
        return null;
    }

    /**
     * With loadMore it saves onto existing rows, passing 0 and 50 minus the stored count as the
     * last two arguments, so 30 stored threads give 20. Otherwise it clears this user's threads
     * and saves the whole list. Returns the save count.
     */
    public static int updateMailThreadDataBase(User user, List<MailThread> threads,boolean loadMore){
        DatabaseProvider mDB = MiscUtils.getDatabaseProvider();
        int deleteCount = 0;
        int updateCount = 0;
        int count = mDB.getMailThreadsCount(user.id);
        if(loadMore){
            updateCount = mDB.saveMailThreads(user.id,threads,0,50-count);
            NLog.d(TAG, "update chat database, current user: " + user.id + ", updateCount:" + updateCount);
        }else{
            deleteCount = mDB.clearMailThreads(user.id);
            updateCount = mDB.saveMailThreads(user.id,threads,0,threads.size());
            NLog.d(TAG, "update chat database, current user: " + user.id + ", deleteCount:" + deleteCount + ", updateCount:" + updateCount);
        }
        return updateCount;
    }
    
    /**
     * Type 0 writes the created-topics cache key, and any other type writes the replied-topics
     * key; null topics overwrites the chosen key with an empty string.
     */
    public static void updateRelatedTopicCacheFile(int type,Topics topics){
    	if(topics!=null){
    		if(type==0){
    			FileCache.set(HighLifeApplication.getApp(), "my_created_topic",topics.jsonString());
    		}
    		else {
    			FileCache.set(HighLifeApplication.getApp(), "my_replyed_topic",topics.jsonString());
    		}
    	}else{
    		if(type==0){
    			FileCache.set(HighLifeApplication.getApp(), "my_created_topic","");
    		}else{
    			FileCache.set(HighLifeApplication.getApp(), "my_replyed_topic","");
    		}
    	}
    }

    /**
     * Haversine distance between two latitude/longitude pairs given in degrees. The result is in
     * metres, formatted with no decimal places.
     */
    public static String getDistance(double lat_a, double lng_a, double lat_b, double lng_b){ 
        double radLat1 = (lat_a * Math.PI / 180.0);
        double radLat2 = (lat_b * Math.PI / 180.0); 
        double a = radLat1 - radLat2 ; 
        double b = (lng_a - lng_b) * Math.PI / 180.0;
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a/2),2) + 
        Math.cos(radLat1)*Math.cos(radLat2)*Math.pow(Math.sin(b/2),2))); 
        s = s * EARTH_RADIUS;
        s = Math.round(s * 10000) / 10000;
        DecimalFormat df = new DecimalFormat("0");
        return df.format(s);
    }


    /**
     * Prefers the network provider's last fix and reads GPS only when that is disabled or has no
     * fix; returns null when neither gives one.
     */
    public static Location getLastLocation(LocationManager locationManager) {
        // Try to get the 'best' location selected none user criteria
        Location loc = null;
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            if (loc == null) {
                loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
        }
        return loc;
    }

    public static String getDeviceId(Context context) {
        return natalya.util.Utils.generateUUID(context);
    }


    /**
     * True when at least one activity can resolve the intent, so callers can check before starting
     * it to avoid ActivityNotFoundException.
     */
    public static boolean isIntentAvailable(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
                PackageManager.GET_ACTIVITIES);
        return list.size() > 0;
    }

    public static void copyToClipboard(Context context, String url) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setText(url);
    }

    /**
     * True only when a running process named exactly packageName has foreground or visible
     * importance; an empty name, no process list, or any other importance gives false.
     */
    public static boolean isApplicationShowing(Context context,String packageName) {
        boolean isApplicationShowing = false;
        if (!TextUtils.isEmpty(packageName)) {
            ActivityManager am = null;
            am = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
            if (appProcesses != null && !appProcesses.isEmpty()) {
                for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : appProcesses) {
                    if (runningAppProcessInfo.processName.equals(packageName)) {
                        switch(runningAppProcessInfo.importance){
                            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND:
                            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE:
                                isApplicationShowing = true;
                        }
                    }
                }
            }
        }
        return isApplicationShowing;
    }

}
