/*
 * Lazily created single instance holding a MessageUtil for the datasource tools message bundle,
 * with the commons Resources bundle set as its parent. Callers reach messages through
 * getInstance().getMsgUtil().
 */
package com.platform.perf.commons.datasourcetools;

import com.platform.perf.commons.util.MessageUtil;

public class I18NMsgHelper{
  private static I18NMsgHelper instance=null;
  private MessageUtil msgUtil=null;
  private I18NMsgHelper(){
    // The commons bundle is attached as the parent of the datasource tools bundle.
    MessageUtil parent= new MessageUtil("com/platform/perf/commons/Resources");
    this.msgUtil= new MessageUtil("com/platform/perf/commons/datasourcetools/PIUIResources");
    msgUtil.setParent(parent);
  }
  public static I18NMsgHelper getInstance(){
    if(instance==null)
      instance= new I18NMsgHelper();
    return instance;
  }
  public MessageUtil getMsgUtil(){
    return this.msgUtil;
  }
  /**
   * Prints two sample messages, the second formatted with one argument.
   */
  public static void main(String[] argvs){
    MessageUtil msgUtil= I18NMsgHelper.getInstance().getMsgUtil();
    String msg= msgUtil.getMessage("AssignEventDlg.title");
    System.out.println(msg);
    msg= msgUtil.getMessage("perf.file.does.not.exist", "aaaa");
    System.out.println(msg);
  }
}
