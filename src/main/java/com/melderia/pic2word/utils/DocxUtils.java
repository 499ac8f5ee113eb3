/*
 * Writes a string to a file, either as a Word .docx holding one paragraph built with Apache POI or
 * as raw bytes. Both methods report the outcome as a RequestResultVO whose flag marks success and
 * whose message carries the exception text on failure, with null data.
 */
package com.melderia.pic2word.utils;

import com.melderia.pic2word.domain.RequestResultVO;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;

public class DocxUtils {
    /**
     * 保存文件
     * @param fileName
     * @return
     */
    public static RequestResultVO<String> saveText2Docx(String fileName, String content) {
        // These system properties point POI's StAX lookups at the Aalto factories; they are
        // process-wide, so they stay set for any later XML code, and they are set before the
        // XWPFDocument is created.
        System.setProperty("org.apache.poi.javax.xml.stream.XMLInputFactory", "com.fasterxml.aalto.stax.InputFactoryImpl");
        System.setProperty("org.apache.poi.javax.xml.stream.XMLOutputFactory", "com.fasterxml.aalto.stax.OutputFactoryImpl");
        System.setProperty("org.apache.poi.javax.xml.stream.XMLEventFactory", "com.fasterxml.aalto.stax.EventFactoryImpl");
        XWPFDocument document = new XWPFDocument();

        //创建段落
        XWPFParagraph paragraph = document.createParagraph();

        //创建段落文本
        XWPFRun xwpfRun = paragraph.createRun();
        // The whole content goes into one run of one paragraph.
        xwpfRun.setText(content);

        //写入docx
        OutputStream out = null;
        try {
            out = new FileOutputStream(fileName);
            document.write(out);
            // The finally block still closes the stream after this return; a close failure is only
            // printed and does not change the returned success.
            return new RequestResultVO(true, "", null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return new RequestResultVO(false, e.getMessage(), null);
        } catch (IOException e) {
            e.printStackTrace();
            return new RequestResultVO(false, e.getMessage(), null);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 保存文件
     * @param fileName
     * @return
     */
    public static RequestResultVO<String> saveText2Txt(String fileName, String content) {
        FileOutputStream out = null;

        //写入txt
        try {
            out = new FileOutputStream(fileName);
            // getBytes uses the platform default charset; a null content throws
            // NullPointerException, which the catch below turns into a failure result.
            out.write(content.getBytes());
            return new RequestResultVO(true, "", null);
        } catch (Exception e) {
            e.printStackTrace();
            return new RequestResultVO(false, e.getMessage(), null);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
