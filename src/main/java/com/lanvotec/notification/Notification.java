/*
 * Plain data holder passed through NotificationCenter: a name that serves as the routing key, plus
 * two int arguments, an object payload and a tag.
 */
package com.lanvotec.notification;

/**
 * Notification 通知类
 */
public class Notification {

    /** 通知名称，不能为空 */
    public  String			name;

    public  int				arg1;
    public  int				arg2;
    /** 附加信息 */
    public  Object          obj;
    public Object tag;

    /**
     * 构造方法
     * 
     * @param name 通知名称,不能为空
     */
    public Notification(String name) {
        this.name = name;
    }

    /**
     * 是否名为aName的通知
     * 
     * @param aName
     *            通知名
     * @return 是名为aName的通知，返回true，否则返回false
     */
    public boolean hasName(String aName) {
        // False whenever name is null, even if aName is null too.
        return (name != null && name.equals(aName));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("name=");
        sb.append(this.name);
        sb.append(",arg1=");
        sb.append(this.arg1);
        sb.append(",arg2=");
        sb.append(this.arg2);
        // A null obj is left out instead of printed; tag is never included.
        if (this.obj != null) {
            sb.append(",obj=");
            sb.append(this.obj.toString());
        }
        sb.append("}");
        return sb.toString();
    }

}
