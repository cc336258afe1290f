package com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.entity.DocumentEntity;
import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.entity.DocumentTypeEnum;
import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.protocol.DocQueryAllResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.util.FileSearcher;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Documents found on the phone are grouped into important ones (office documents, PDF, e-books) and
 * others; the cloud's document list becomes entities the restore downloads, and documents already
 * present are taken out of it.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentListTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File file(String name, int size) throws Exception {
        File f = tmp.newFile(name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[size]);
        out.close();
        return f;
    }

    @Test
    public void localDocumentsAreGroupedByImportance() throws Exception {
        Map<DocumentTypeEnum, List<DocumentEntity>> found = new HashMap<DocumentTypeEnum, List<DocumentEntity>>();
        FileSearcher.addMatchType(file("report.docx", 10), found, null);
        FileSearcher.addMatchType(file("notes.txt", 5), found, null);
        FileSearcher.addMatchType(file("photo.jpg", 5), found, null);

        Map<String, List<DocumentEntity>> grouped = DocCacheManager.getInstance()
                .getCategoryResult(RuntimeEnvironment.getApplication(), found);

        assertEquals(1, grouped.get(DocCacheManager.IMPORTANT_DOC).size());
        assertEquals("report.docx", grouped.get(DocCacheManager.IMPORTANT_DOC).get(0).getName());
        assertEquals(1, grouped.get(DocCacheManager.OTHER_DOC).size());
        assertEquals(DocumentTypeEnum.TXT, grouped.get(DocCacheManager.OTHER_DOC).get(0).getType());
    }

    @Test
    public void cloudListBecomesEntitiesMinusThoseAlreadyHere() throws Exception {
        DocQueryAllResponse response = new DocQueryAllResponse(new JSONObject("{\"doclist\":["
                + "{\"id\":1,\"name\":\"a.pdf\",\"path\":\"/docs\",\"url\":\"https://disk.example/1\",\"size\":10,\"lastModify\":5},"
                + "{\"id\":2,\"name\":\"b.doc\",\"path\":\"/docs\",\"url\":\"https://disk.example/2\",\"size\":20}]}"));
        List<DocumentEntity> cloud = response.getResponseDocs();
        assertEquals(2, cloud.size());
        assertEquals(DocumentTypeEnum.PDF, cloud.get(0).getType());
        assertEquals("https://disk.example/2", cloud.get(1).getUrl());

        DocumentEntity here = new DocumentEntity();
        here.setName("a.pdf");
        here.setPath("/docs");
        here.setSize(10L);
        cloud.removeAll(java.util.Collections.singletonList(here));
        assertEquals(1, cloud.size());
        assertTrue(cloud.get(0).getName().equals("b.doc"));
    }
}
