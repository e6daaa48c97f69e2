/*
 * Builds the save folder for images and other files as CommonUtil's root path followed by "ycbs/".
 */
package com.dorratia.merchant.util;

public class FileManager {
	 //保存图片等文件路径
    public static String getSaveFilePath(){
    	if(CommonUtil.hasSDCard())//如果有存储卡，保存在存储卡中，否则保存在内存中
    	{	
        	return CommonUtil.getRootFilePath() + "ycbs"+"/";
		}else{
			return CommonUtil.getRootFilePath() + "ycbs"+"/";
		}
    }
}
