/*
 * Cordova plugin with two actions: imgdetail opens an image viewer activity and returns what that
 * activity reports, and sendimg shrinks a local picture and posts it to the upload server. For
 * sendimg, execute resolves the URI to a file path, compress writes a downscaled JPEG copy to
 * external storage, and uploadAsyncTask sends that copy as multipart form data off the main
 * thread. The task then reports sendok or senderr and deletes the copy on success. The call field
 * holds the latest callback; onActivityResult reads it, and each upload task captures it when
 * created.
 */
package org.apache.cordova.plugin;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

import com.solrodor.pmp.common.SystemConstants;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;
import org.json.JSONObject;

public class ImagePlugin extends CordovaPlugin{

	private uploadAsyncTask task;
	/**
	 * Overwritten on every execute call, so onActivityResult answers whichever callback was stored
	 * last.
	 */
	CallbackContext call;
	
	public static final String SUCCESS = "1";
	public static final String FAILURE = "0";
	private static final String TAG = "uploadFile"; 
    private static final int TIME_OUT = 100000000;   //超时时间 
    private static final String CHARSET = "utf-8"; //设置编码 
	
	public boolean execute(String action, CordovaArgs args, final CallbackContext callbackContext)
			throws JSONException {
		call = callbackContext;
		if("imgdetail".equalsIgnoreCase(action)) {
			Log.e("收到的参数值", args.getString(0));
			String viewType = args.getString(1);
			String[] urls = {args.getString(0)};
		    String realPath=Uri.parse(urls[0]).getPath();
        	 Log.e("收到的图片路径", realPath);
			// With the one-element array this is always 1, and it reaches the viewer as
			// image_index.
			int position = urls.length;
			imageBrower(position, urls, viewType);
		}else if("sendimg".equalsIgnoreCase(action)) {
			 //1
			 String imgUrl=args.getString(0);
			 Log.e(TAG, imgUrl);
			 //2
			 Uri uri=Uri.parse(imgUrl);
			 // Returns an empty string when the URI yields no file path; a File built from an
			 // empty path does not exist, so that case ends in the senderr error below.
			 String cpPath=compressImage(uri);
			 Log.e(TAG, cpPath);
			 //3
			 File cpImgFile=new File(cpPath);
			if(cpImgFile.exists()){
				 Log.e(TAG, cpImgFile.getPath());
			     // Returns at once; the result arrives later from the task's onPostExecute, while
			     // execute still returns true.
			     uploadPicture(cpImgFile);
			 }else{
				 call.error(new JSONObject().put("callback", "senderr"));
			 }
		}else{
			 call.error(action + " is not a supported action");
			 return false;
		}
		return true;
	}
	
	private void imageBrower(int position,String[] urls,String viewType) {
		// Image url
		if (!urls[0].equals("")) {
			Intent intent = new Intent(
					"com.solrodor.pmp.ui.activity.ImagePagerActivity");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setPackage(cordova.getActivity().getApplicationContext().getPackageName());
			// Open the ImageBrowser
			intent.putExtra("view_type", viewType);
			intent.putExtra("image_urls", urls);
			intent.putExtra("image_index", position);
			//打开imagepagerActivity
			cordova.startActivityForResult(this, intent, 0);
		}
	}
	
	//删除压缩后发送图片，发送服务器成功后，删除。
	private void delete(String cpPath){
		File file = new File(cpPath);
		// Called only after a successful upload, with the compressed copy's path.
		if (file.exists() && file.isFile()) {
			file.delete();
			Log.e(TAG, "图片已删除");
		}
	}
    /**
     * UriToPath，压缩图片并返回压缩副本的路径
     * @param uri
     */
    private String compressImage(Uri uri){
    	String imagePath=getRealFilePath(cordova.getActivity(),uri);
    	if(imagePath==null){
    		return "";//没有图片路径，不生成副本
    	}
    	// Cuts the name before its extension only when the last dot comes after the last slash, so
    	// a dot in a directory name is ignored. For example, /sdcard/DCIM/a.jpg gives /a and the
    	// copy becomes <external storage>/acompress.jpg, while /x/photo keeps /photo and gives
    	// photocompress.jpg.
    	int nameEnd=imagePath.lastIndexOf(".")>imagePath.lastIndexOf("/")?imagePath.lastIndexOf("."):imagePath.length();
    	String imageCopy=Environment.getExternalStorageDirectory()+imagePath.substring(
    			imagePath.lastIndexOf("/"),
    			nameEnd)+"compress.jpg";
        System.out.println("imageCopy="+imageCopy);

    	compress(imagePath,imageCopy);
    	return imageCopy;
    }
    
    /**
     *图片压缩
     */
    private void compress(String srcPath,String imageCopy){
    	//缩放
    	 // 得到显示屏宽高   
        DisplayMetrics metrics = new DisplayMetrics();
        cordova.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);   

        float hh = metrics.heightPixels;// 屏幕高度   
        float ww = metrics.widthPixels;// 屏幕宽度  
        BitmapFactory.Options opts = new BitmapFactory.Options();   
        opts.inJustDecodeBounds = true;// 设置成了true,不占用内存，只获取bitmap宽高 
        // The bounds-only pass fills outWidth and outHeight without allocating pixels, so the
        // sample size can be chosen before the real decode.
        BitmapFactory.decodeFile(srcPath, opts);   
		int width=opts.outWidth;
		int height=opts.outHeight;
        int be = 1;//be=1表示不缩放   
        // The longer side is compared with the matching screen dimension, and the ratio is rounded
        // up to a power of two. For example, a 4000x3000 image on a 1080x1920 screen gives
        // 4000/1080≈3.70, log2≈1.89, ceil 2, so inSampleSize is 4 and the bitmap decodes at
        // 1000x750.
        if (width > ww || height > hh) {//如果宽高小于屏幕宽高，则不缩放
            double scale;
            if (width >= height) {   
                scale = opts.outWidth / ww;
            }
            else
                scale = opts.outHeight / hh;   
            
            double log=Math.log(scale)/Math.log(2);
            double fee=Math.ceil(log);
            be= (int) Math.pow(2, fee);//设置缩放比例,这个数字越大,图片大小越小.   
        }   
        opts.inSampleSize = be;
        //重新读入图片，注意这次要把options.inJustDecodeBounds 设为 false哦   
        opts.inJustDecodeBounds = false;
    	Bitmap bitmap =BitmapFactory.decodeFile(srcPath, opts);
    	
    	//质量压缩
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int quality = 100;
        //Compress by quality  
        bitmap.compress( Bitmap.CompressFormat.JPEG, quality, baos);
        // Re-encodes until the JPEG is at most 300 KB; the passes run at quality 100, 100, 80, 60
        // and so on, because quality is lowered after each encode.
        while ( baos.toByteArray().length > 300 * 1024 ) {
        	baos.reset();
        	bitmap.compress( Bitmap.CompressFormat.JPEG, quality, baos);
        	quality  -= 20 ;
        }  
        try {
			//write the compressed bitmap at the destination specified by imageCopy.
			FileOutputStream fos = new FileOutputStream(imageCopy);  
			 // A write failure is only printed, so the caller still returns the copy path, and
			 // execute's existence check decides what happens next.
			 baos.writeTo(fos);
			 fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			try {
				baos.flush();
				baos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}  
		}

    }
    
    
    /**
     * Maps a file: or content: URI to a file-system path, returning null for other schemes or when
     * nothing is found. For file: URIs the decoded path is the fallback, replaced by the DATA
     * value of the last matching MediaStore image row if any row matches; for content: URIs the
     * DATA column of the first row is returned.
     */
    public String getRealFilePath( Context context, Uri uri ) {
        String res = null;
         
        if( "file".equals(uri.getScheme()))
        {
             res= uri.getEncodedPath();
            if( null != res )
            {
                res = Uri.decode(res);
                ContentResolver cr = context.getContentResolver();
                StringBuffer buff = new StringBuffer();
                buff.append( "(" )
                    .append(  MediaStore.Images.ImageColumns.DATA )
                    .append("=")
                    .append( "?" )
                    .append( ")" );
                Cursor cur = cr.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] { MediaStore.Images.ImageColumns._ID,MediaStore.Images.ImageColumns.DATA },
                    buff.toString(),
                    new String[] { res },
                    null );
                int index = 0;
                int dataIdx = 0;
                 
                cur.moveToFirst();
                // On an empty cursor, moveToFirst leaves it after the last row, so the loop is
                // skipped and res keeps the decoded path.
                while( !cur.isAfterLast() )
                {
                    index = cur.getColumnIndex(MediaStore.Images.ImageColumns._ID);
                    index = cur.getInt( index );
                    dataIdx = cur.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    res = cur.getString( dataIdx );
                    cur.moveToNext();
                }
                cur.close();
                // The content URI built from the last row's id is only printed, not returned.
                if( 0 != index )
                {
                   Uri u=Uri.parse("content://media/external/images/media/"+index);
                   System.out.println("temp uri is :"+u);
                }
            }
            if( null != res )
            {
                return res;
            }
        }
        else if( "content".equals( uri.getScheme() ) )
        {
            String[] proj = { MediaStore.Images.Media.DATA };
            Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
            if(cursor.moveToFirst()){
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                res = cursor.getString(column_index);
            }
            cursor.close();
            return res;
        }
        else
        {
            System.out.println( "Uri Scheme:" + uri.getScheme() );
        }
         
        return null;
    }
    
	private void uploadPicture(File photo){
		if(photo != null) {
			task = new uploadAsyncTask(photo);
			task.execute();
		}
	}
	
	/**
	 * Receives the viewer's result for request 0 started in imageBrower. Only RESULT_OK answers
	 * the stored callback, with the viewer's call extra wrapped as {"callback": value}; any other
	 * result code sends nothing.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// check for user cancel
		if (resultCode == Activity.RESULT_OK) {
			String callback=data.getExtras().getString("call");
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("callback", callback);
			} catch (JSONException e) {
				Log.e(TAG, Log.getStackTraceString(e));
			}
			call.success(jsonObject);
        }
	}
	
	/**
	 * Runs the upload on a background thread and reports back on the main thread in onPostExecute;
	 * each instance uploads one file and answers the callback captured when it was created.
	 */
	class uploadAsyncTask extends AsyncTask<Void, Void, String> {
		private File photo;
		// The request's own callback: a later call replaces the plugin's field.
		private final CallbackContext call = ImagePlugin.this.call;
		
		public uploadAsyncTask(File photo) {
			this.photo = photo;
		}
		
		@Override
		protected String doInBackground(Void... param) {
			// The result stays empty only when an exception other than IOException escapes;
			// onPostExecute then treats it like FAILURE.
			String result = "";
			 try {
			String BOUNDARY = UUID.randomUUID().toString(); //数据分隔线 
	        String PREFIX = "--"; 
	        String LINE_END = "\r\n"; 
		    String CONTENT_TYPE = "multipart/form-data"; //内容类型 
		    
			String RequestURL = SystemConstants.UPLOAD_URL;
			try{
			
				URL url =new URL(RequestURL);
				HttpURLConnection conn=(HttpURLConnection)url.openConnection();	
				conn.setReadTimeout(TIME_OUT);
				conn.setConnectTimeout(TIME_OUT);
				conn.setDoInput(true);  //允许输入流
				conn.setDoOutput(true); //允许输出流
				conn.setUseCaches(false);  //不允许使用缓存
				conn.setRequestMethod("POST");  //请求方式
				conn.setRequestProperty("Charset", CHARSET);  //设置编码
				conn.setRequestProperty("connection", "keep-alive"); 
				conn.setRequestProperty("Content-Type", CONTENT_TYPE + ";boundary=" + BOUNDARY); 
			if(photo != null){
				/**
				 * 当文件不为空，把文件包装并且上传
				 */ 
				OutputStream outputSteam=conn.getOutputStream();
				
                DataOutputStream dos = new DataOutputStream(outputSteam); 
                // The body has two parts: a text field named txt with a fixed value, then the file
                // as field img with its own name as filename. It ends with the boundary followed
                // by two dashes.
                StringBuffer sb = new StringBuffer(); 
                sb.append(PREFIX); 
                sb.append(BOUNDARY); 
                sb.append(LINE_END); 
                /** 
                 * 这里重点注意： 
                 * name里面的值为服务器端需要key 只有这个key 才可以得到对应的文件 
                 * filename是文件的名字，包含后缀名的 比如:abc.png 
                 */  
                sb.append("Content-Disposition: form-data; name=\"" +"txt"+ "\"" + LINE_END); 
                sb.append(LINE_END); //这里添加一个空行
                sb.append("wenben"); 
                sb.append(LINE_END); 
                dos.write(sb.toString().getBytes());
                
                StringBuffer sbi = new StringBuffer(); 
                sbi.append(PREFIX); 
                sbi.append(BOUNDARY); 
                sbi.append(LINE_END); 
                sbi.append("Content-Disposition: form-data; name=\"" +"img"+ "\"; filename=\"" +photo.getName()+"\"" + LINE_END); 
                sbi.append("Content-Type: application/octet-stream; charset="+CHARSET + LINE_END); 
                sbi.append(LINE_END);
                 
                dos.write(sbi.toString().getBytes());
                
				InputStream is=new FileInputStream(photo);
				byte[] bytes=new byte[1024];
				int len=0;
				while((len = is.read(bytes))!=-1)
				{
					dos.write(bytes,0,len); 
				}
				is.close();
				// The CRLF closes the file part before the final boundary line, whose trailing
				// dashes mark the end of the body.
				dos.write(LINE_END.getBytes());
                byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes();  //转换字节型
                dos.write(end_data); 
                Log.e(TAG, sbi.toString());
                Log.e(TAG, LINE_END+PREFIX + BOUNDARY + PREFIX + LINE_END);
                dos.flush();
                
				// Reading the response code sends the request; only HTTP 200 counts as success,
				// and any other code falls through to FAILURE.
				int res=conn.getResponseCode();
				if(res==HttpURLConnection.HTTP_OK){
					result = SUCCESS;//标志上传成功
					return result;
				}
			}
				
			}catch(MalformedURLException e){
				e.printStackTrace();
			}catch(IOException e){
				e.printStackTrace();
			}	
			result=FAILURE;	
		}catch(Exception e){
			Log.e(TAG, Log.getStackTraceString(e));
		}
			return result;
		}
		
		protected void onPostExecute(String result) {
			Log.e(TAG, "请求结果 "+result);
			JSONObject jsonObject = new JSONObject();
			try {
				// On success the compressed copy is deleted and sendok is returned; FAILURE and an
				// empty result both yield senderr through the error callback.
				if(result.equals(SUCCESS)){
					//删除压缩后的大图
					delete(photo.getPath());
					jsonObject.put("callback", "sendok");
					call.success(jsonObject);
				}else{
					jsonObject.put("callback", "senderr");
					call.error(jsonObject);
				}
			} catch (JSONException e) {
				Log.e(TAG, Log.getStackTraceString(e));
			}
		}
	}		
	
}
