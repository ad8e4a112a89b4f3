/*
 * Builds a map from names to the app's generated R resource IDs by reflection, so IDs can be
 * looked up with strings such as "R.string.app_code". init must run before getRID, or every lookup
 * returns null.
 */
package com.dorvotra.powerapp.sysservice;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class RService {

    private  Map<String,Integer> mMapID;
    private  String mSpackage;
    
    public RService(){
        mSpackage="";
        mMapID=new HashMap<String,Integer>();
    }

    public  void  init(String sPack){
        mSpackage=sPack;
        try {
            // Each nested class of R, for example R$string, yields keys like "R.string.push_url".
            // Fields that cannot be read as int are skipped by the inner catch.
            Class<?> rClass = Class.forName(mSpackage+".R");
            for (Class<?> c : rClass.getClasses()) {
                for (Field f : c.getDeclaredFields()) {
                    try{
                        int nValue=f.getInt(rClass);
                        mMapID.put("R."+c.getName().substring(c.getName().indexOf("$") + 1) + "." + f.getName(),
                                nValue);

                    }catch(Exception e){

                    }
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for any name that init did not record.
     */
    public Integer getRID(String sID){
        return mMapID.get(sID);
    }
}
