/*
 * Checks that opening the default Realm upgrades stores written at older schema versions. Each
 * test builds the old schema and rows by hand inside the transaction oldStore opens, commits them
 * with close, and only then opens Realm.getDefaultInstance(), which runs the migration before the
 * typed model classes are queried. The assertions cover fields the upgrade adds with default
 * values, classes that must come out empty, and rows that must keep their data.
 */
package de.seltatec.android.core.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.seltatec.android.domain.basket.InternalBasket;
import de.seltatec.android.domain.basket.InternalBasketPosition;
import de.seltatec.android.domain.basket.Product;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.domain.book.BookCategory;
import de.seltatec.android.domain.book.BookChapter;
import de.seltatec.android.domain.book.BookSection;
import de.seltatec.android.domain.book.BookVolume;
import de.seltatec.android.domain.news.NewsArticle;
import de.seltatec.android.domain.news.NewsChannel;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.FieldAttribute;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmList;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A database stored at an older schema version, opened by the application's configuration (schema 14,
 * DatabaseMigration). The application's start opened the store already, so each test first empties it as a
 * new process start does (Realm.init) and stores the old rows through a DynamicRealm of the old version.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseMigrationTest {

    /**
     * Only the schema version is set, so the old schema is whatever the test creates; the open
     * transaction lets the caller change the schema and add rows, which Realm allows only inside a
     * write transaction.
     */
    private static DynamicRealm oldStore(long version) {
        Realm.init(RuntimeEnvironment.getApplication());
        DynamicRealm realm = DynamicRealm.getInstance(new RealmConfiguration.Builder().schemaVersion(version).build());
        realm.beginTransaction();
        return realm;
    }

    /**
     * Without the commit the schema and rows would be discarded on close and the migration would
     * find nothing to convert.
     */
    private static void close(DynamicRealm realm) {
        realm.commitTransaction();
        realm.close();
    }

    @Test
    public void fromVersion0EveryStepRunsOnceInOrderAndRowsKeepTheirData() {
        DynamicRealm old = oldStore(0);
        RealmSchema schema = old.getSchema();
        // At version 0 a channel has only these two fields; the sorting and dashboard-item fields
        // checked later must come from the migration.
        RealmObjectSchema channels = schema.create("NewsChannel").addField("id", String.class).addField("channelType", int.class);
        schema.create("NewsArticle").addField("id", String.class).addField("title", String.class)
                .addRealmObjectField("newsChannel", channels);
        schema.create("BookCategory").addField("id", String.class).addField("title", String.class);
        schema.create("BookVolume").addField("id", String.class);
        schema.create("BookSection").addField("id", String.class);
        schema.create("BookChapter").addField("title", String.class);
        schema.create("Book").addField("id", String.class).addField("title", String.class);
        // One channel per type, with the enum name as id, so each can be looked up again after the
        // upgrade.
        for (NewsChannel.ChannelType type : NewsChannel.ChannelType.values()) {
            DynamicRealmObject channel = old.createObject("NewsChannel");
            channel.setString("id", type.name());
            channel.setInt("channelType", type.getValue());
        }
        DynamicRealmObject article = old.createObject("NewsArticle");
        article.setString("id", "a1");
        article.setString("title", "Messe 2024");
        // The article's channel is a fresh row without id or type, so its dashboard-item check
        // covers a channel matching no type.
        article.setObject("newsChannel", old.createObject("NewsChannel"));
        // No order field exists yet; the migration is expected to give this category order 0.
        old.createObject("BookCategory").setString("title", "Kataloge");
        // Volumes, sections and chapters get one row each, and all three classes must come out
        // empty.
        old.createObject("BookVolume").setString("id", "v1");
        old.createObject("BookSection").setString("id", "s1");
        old.createObject("BookChapter").setString("title", "Kapitel 1");
        old.createObject("Book").setString("id", "katalog2024");
        close(old);

        try (Realm realm = Realm.getDefaultInstance()) {
            NewsArticle stored = realm.where(NewsArticle.class).equalTo("id", "a1").findFirst();
            assertEquals("Messe 2024", stored.getTitle());
            // Existing articles are expected to get fixed values for the validity fields they did
            // not have.
            assertEquals(new Date(1), stored.getValidFrom());
            assertEquals(new Date(7258118400000L), stored.getValidTo());
            for (NewsChannel.ChannelType type : NewsChannel.ChannelType.values()) {
                NewsChannel channel = realm.where(NewsChannel.class).equalTo("id", type.name()).findFirst();
                // Only EVENTS channels expect ascending sorting; the type name is the failure
                // message.
                assertEquals(type.name(), type == NewsChannel.ChannelType.EVENTS ? NewsChannel.Sorting.ASCENDING.getValue()
                        : NewsChannel.Sorting.DESCENDING.getValue(), channel.getSorting());
                assertEquals(6, channel.getNumberOfDashboardItems());
            }
            assertEquals(6, stored.getNewsChannel().getNumberOfDashboardItems());
            assertEquals("Kataloge", realm.where(BookCategory.class).findFirst().getTitle());
            assertEquals(0, realm.where(BookCategory.class).findFirst().getOrder());
            assertTrue(realm.where(BookVolume.class).findAll().isEmpty());
            assertTrue(realm.where(BookSection.class).findAll().isEmpty());
            assertTrue(realm.where(BookChapter.class).findAll().isEmpty());
            Book book = realm.where(Book.class).equalTo("id", "katalog2024").findFirst();
            // Existing books are expected to get an empty permissions string and no bookmarks.
            assertEquals("", book.getAllPermissions());
            assertTrue(book.getBookmarks().isEmpty());
        }
    }

    @Test
    public void fromVersion11TheBasketKeepsItsPositionsWhetherOrNotVersion12WasHalfDone() {
        // Each round calls oldStore again, which re-inits Realm, so the two shapes of version 11
        // are tested on separate stores.
        for (boolean halfDone : new boolean[]{false, true}) {
            DynamicRealm old = oldStore(11);
            RealmSchema schema = old.getSchema();
            RealmObjectSchema product = schema.create("Product").addField("title", String.class, FieldAttribute.REQUIRED)
                    .addField("articleNumber", String.class, FieldAttribute.REQUIRED).addField("price", long.class);
            RealmObjectSchema position = schema.create("InternalBasketPosition").addField("amount", int.class)
                    .addRealmObjectField("product", product);
            RealmObjectSchema basket = schema.create("InternalBasket").addRealmListField("positions", position);
            // Half done: Product has longText already and InternalBasket has lost its title.
            if (halfDone) {
                product.addField("longText", String.class);
            } else {
                basket.addField("title", String.class);
            }
            DynamicRealmObject stored = old.createObject("Product");
            stored.setString("title", "Schraube");
            stored.setString("articleNumber", "4711");
            if (halfDone) {
                stored.setString("longText", "Edelstahl");
            }
            DynamicRealmObject line = old.createObject("InternalBasketPosition");
            line.setInt("amount", 3);
            line.setObject("product", stored);
            // The single position is linked into the basket through a list of managed rows, the
            // link the migration has to preserve.
            RealmList<DynamicRealmObject> lines = new RealmList<>();
            lines.add(line);
            old.createObject("InternalBasket").setList("positions", lines);
            close(old);

            // Whether or not the product had longText, the basket must still reach its position
            // and product; longText keeps its value when present and is null when the migration
            // adds it.
            try (Realm realm = Realm.getDefaultInstance()) {
                InternalBasketPosition kept = realm.where(InternalBasket.class).findFirst().getPositions().get(0);
                assertEquals(3, kept.getAmount());
                assertEquals("4711", kept.getProduct().getArticleNumber());
                assertEquals("Schraube", realm.where(Product.class).findFirst().getTitle());
                if (halfDone) {
                    assertEquals("Edelstahl", kept.getProduct().getLongText());
                } else {
                    assertNull(kept.getProduct().getLongText());
                }
            }
        }
    }
}
