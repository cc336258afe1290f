/*
 * Finds the device's local phone contacts account once and stores its name and type in settings,
 * so later calls read the stored values instead of searching again. The first lookup queries the
 * contacts provider's settings table. If that finds nothing on API 14 and up, it loads classes
 * from the installed contacts provider package and reads their static fields by reflection. The
 * "already set" flag is saved even when nothing is found, so a failed search is not repeated and
 * later calls return null.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.util;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract.Settings;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AccountSets {
    private static final String TAG = "AccountSets";

    private AccountSets() {
    }

    /**
     * 读取通信录的默认账户信息
     */
    public static synchronized Account load(Context context) {
        Account account = null;
        if (!SettingTools.readBoolean("local_account_setted", false)) {
            account = new DatabaseFinder().load(context);
            // The reflective finder runs only when the database query returned nothing and the
            // platform is API 14 or newer. On older platforms a miss ends the search.
            if (account == null && Build.VERSION.SDK_INT >= 14) {
                account = new ExtContactProviderFinder().load(context);
                }
            if (account != null) {
                LogUtil.d(TAG, "Found: name = " + account.name + ", type = " + account.type);
                SettingTools.saveString("local_account_name", account.name);
                SettingTools.saveString("local_account_type", account.type);
            }
            // Saved whether or not an account was found. After a miss, no name is stored, so the
            // else branch returns null on every later call.
            SettingTools.saveBoolean("local_account_setted", true);
            return account;
        } else {
            String name = SettingTools.readString("local_account_name", null);
            if (name == null) {
                return null;
            }
            // If a name was stored but the type was not, the type falls back to "Local Phone
            // Account".
            String type = SettingTools.readString("local_account_type", "Local Phone Account");
            return new Account(name, type);
        }
    }


    /**
     * One lookup strategy; an implementation returns null when it finds no account.
     */
    public interface AccountFinder {
        public Account load(Context context);
    }

    /**
     * 通过读取数据库获取账户信息
     */
    public static class DatabaseFinder implements AccountFinder {
        /**
         * The column order matters: the load method reads the name from index 0 and the type from
         * index 1.
         */
        private static final String[] PROJECTIONS = {Settings.ACCOUNT_NAME, Settings.ACCOUNT_TYPE};


        @Override
        public Account load(Context context) {
            Cursor cursor = null;
            Account account = null;
            try {
                ContentResolver contentResolver = context.getContentResolver();
                // Matches rows whose type starts with "Local" or whose name is exactly PHONE. Only
                // the first matching row is used, and the order is whatever the provider returns.
                cursor = contentResolver.query(Settings.CONTENT_URI, PROJECTIONS, "("
                        + Settings.ACCOUNT_TYPE + " like 'Local%' or "
                        + Settings.ACCOUNT_NAME + " = 'PHONE')", null, null);
                // A null cursor throws here, and the catch turns that into a null account.
                if (cursor.moveToNext()) {
                    String name = cursor.getString(0);
                    String type = cursor.getString(1);
                    account = new Account(name, type);
                }

            } catch (Exception e) {
                // 查询失败时视为没有本地账户
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return account;
        }
    }

    /**
     * Loads classes from the contacts provider's own package and reads static fields from them to
     * find the local account's name and type.
     */
    public static class ExtContactProviderFinder implements AccountFinder {


        /**
         * Tries the field names in order. Any name other than PHONE returns its static value as it
         * is. PHONE must hold an object with mAccountName and mAccountType fields, which become an
         * Account. A null PHONE value or a missing field moves on to the next name, and
         * NoSuchFieldException is thrown only after every name fails.
         */
        private Object loadStaticFieldValue(Class<?> clazz, String... fieldNames) throws NoSuchFieldException, IllegalAccessException {
            for (String fieldName : fieldNames) {
                try {
                    Field field = clazz.getDeclaredField(fieldName);
                    field.setAccessible(true);
                    if (!"PHONE".equals(fieldName)) {
                        return field.get(null);
                    }
                    Object obj = field.get(null);
                    if (obj == null) continue;
                    Class<?> clazz2 = obj.getClass();
                    Field field2 = clazz2.getDeclaredField("mAccountName");
                    if (field2 == null) continue;
                    field2.setAccessible(true);
                    String accountName = (String) field2.get(obj);
                    Field field3 = clazz2.getDeclaredField("mAccountType");
                    if (field3 == null) continue;
                    field3.setAccessible(true);
                    String accountType = (String) field3.get(obj);
                    return new Account(accountName, accountType);
                } catch (NoSuchFieldException e) {
                    LogUtil.d(TAG, "NoSuchFieldException " + e);
                }
            }
            throw new NoSuchFieldException();
        }

        /**
         * Returns the first of the given class names that loads from the package's source file. It
         * throws ClassNotFoundException when none of them loads.
         */
        private Class<?> doLoad(ApplicationInfo info, File dexDir, String... sClassName) throws ClassNotFoundException {
            String src = info.sourceDir;
            DexClassLoader dexClassLoader = new DexClassLoader(src, dexDir.getAbsolutePath(), null, ClassLoader.getSystemClassLoader());
            for (String className : sClassName) {
                try {
                    return dexClassLoader.loadClass(className);
                } catch (ClassNotFoundException cnfe) {
                    // 尝试下一个类名
                }
            }
            throw new ClassNotFoundException();
        }


        @Override
        public Account load(Context context) {
            context.getPackageName();
            // A private directory that receives the DexClassLoader's optimized output. The finally
            // block empties it again.
            File dexDir = context.getDir("dexlib", Context.MODE_PRIVATE);
            if (!dexDir.exists()) {
                dexDir.mkdirs();
            }
            try {
                PackageManager packageManager = context.getPackageManager();
                // If the package is not installed, this throws NameNotFoundException, and the
                // method returns null.
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo("com.android.providers.contacts", 0);
                String src = applicationInfo.sourceDir;
                DexClassLoader dexClassLoader = new DexClassLoader(src, dexDir.getAbsolutePath(), null, ClassLoader.getSystemClassLoader());
                String[] candiateClazz = {
                        "com.android.providers.contacts.AccountWithDataSet"
                        ,"com.android.providers.contacts.ContactsDatabaseHelper$Clauses"
                        ,"com.android.providers.contacts.ContactsDatabaseHelper$Tables"
                };
                // Classes are tried in order. A class that fails to load is logged and skipped.
                for (String cns : candiateClazz) {
                    try {
                        // 遍历各个类，查找所需的值
                        Class<?> cls = dexClassLoader.loadClass(cns);
                        // An Account comes straight from a PHONE object. A String value is handed
                        // to tryLoadAccount for parsing.
                        Object obj = loadStaticFieldValue(cls, "PHONE", "CONTACT_IS_VISIBLE"
                                        , "RAW_CONTACTS_JOIN_SETTINGS_DATA_GROUPS"
                        );
                        if (obj instanceof Account) {
                            return (Account) obj;
                        } else if (obj instanceof String) {
                            Account account = tryLoadAccount((String) obj);
                            if (account != null) {
                                return account;
                            }
                        }
                    } catch (ClassNotFoundException cnfe) {
                        LogUtil.d(TAG, " ClassNotFoundException " + cnfe);
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtil.d(TAG, " Exception e1 " + e);
                        return null;
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                LogUtil.d(TAG, " NameNotFoundException e2 " + e);
            } finally {
                // Runs on every exit path, including the early returns inside the loop.
                File[] files = dexDir.listFiles();
                if (files != null && files.length > 0) {
                    for (File file : files) {
                        file.delete();
                    }
                }
            }
            return null;
        }

        /**
         * Collects each single-quoted run of letters and spaces. Exactly two runs become name and
         * type; for example, "x='Ann' and y='Local Phone'" gives name Ann and type Local Phone.
         * Any other count gives null.
         */
        private Account tryLoadAccount(String value) {
            Pattern pattern = Pattern.compile("'([a-zA-Z ]+)'");
            Matcher matcher = pattern.matcher(value);
            List<String> strings = new Vector<String>();
            while (matcher.find()) {
                String result = matcher.group(1);
                strings.add(result);
            }
            LogUtil.d(TAG, "Get value: " + value);
            if (strings.size() == 2) {
                return new Account(strings.get(0), strings.get(1));
            }
            return null;
        }
    }
}
