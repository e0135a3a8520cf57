// Stands in for the platform: hands out file services.
package kd.bos.fileservice;

public class FileServiceFactory {

    private static final FileService ATTACHMENT = new FileService();

    private FileServiceFactory() {
    }

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }
}
