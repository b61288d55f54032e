/*
 * Lets Spark's Kryo serializer handle PatriciaTrie by registering the class with a
 * FieldSerializer, which writes it field by field.
 */
package talvizo.qptree.patriciatrie;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.serializers.FieldSerializer;

import org.apache.spark.serializer.KryoRegistrator;

public class PatriciaTrieRegistrator implements KryoRegistrator {


    @Override
    public void registerClasses(Kryo kryo) {
        kryo.register(PatriciaTrie.class, new FieldSerializer(kryo, PatriciaTrie.class));
    }
}
